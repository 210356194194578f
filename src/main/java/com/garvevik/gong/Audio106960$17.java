package com.garvevik.gong;

	// ----------------------------------------------------------------------
	// run
	// ----------------------------------------------------------------------
	final class Audio106960$17 implements Runnable {
		/**
		 * Shows the track info dialog with only item's title and description. Artist, album, year
		 * and shoutcast are always cleared.
		 */
		final Audio106960 owner;
		final AudioItem item;
		
		Audio106960$17(Audio106960 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
	     
	    @Override
	    public final void run()
	    {
	       owner.removeDialog(3);
	   	   Audio106960.access$4600(owner);
	   	   Audio106960.access$4800(owner);
	   	   owner.trackInfoTitle = item.title;
	       // Cleared to empty strings so dialog 2 shows nothing left over from an earlier track.
	       owner.trackInfoArtist = "";
	       owner.trackInfoAlbum = "";
	       owner.trackInfoYear = "";
	       owner.trackInfoShoutcast = "";
	   	   owner.trackInfoDescription = item.description;
	       Audio106960.access$4400(owner);
	   	   owner.trackInfoShowing = true;
	       owner.showDialog(2);	
	    }
	}
