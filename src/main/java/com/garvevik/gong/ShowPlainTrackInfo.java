/*
 * Runnable that shows the track info dialog for an item without fetched metadata. It closes the
 * wait dialog, clears the pending task and item, and fills the owner's fields using only the
 * item's title and description.
 */
package com.garvevik.gong;

	// ----------------------------------------------------------------------
	// run
	// ----------------------------------------------------------------------
	final class ShowPlainTrackInfo implements Runnable {
		final Audio106960 owner;
		final AudioItem item;
		
		ShowPlainTrackInfo(Audio106960 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
	     
	    @Override
	    public final void run()
	    {
	       owner.removeDialog(Audio106960.DIALOG_WAIT_TRACK_INFO);
	   	   // Pending state is cleared before the dialog opens, so a later track request starts
	   	   // fresh.
	   	   Audio106960.clearPendingTrackTask(owner);
	   	   Audio106960.clearPendingTrackItem(owner);
	   	   owner.trackInfoTitle = item.title;
	       // Cleared to empty strings so the track info dialog shows nothing left over from an earlier track.
	       owner.trackInfoArtist = "";
	       owner.trackInfoAlbum = "";
	       owner.trackInfoYear = "";
	       owner.trackInfoShoutcast = "";
	   	   owner.trackInfoDescription = item.description;
	       Audio106960.resetTrackInfoScroll(owner);
	   	   owner.trackInfoShowing = true;
	       owner.showDialog(Audio106960.DIALOG_TRACK_INFO);	
	    }
	}
