package com.garvevik.gong;

	// ----------------------------------------------------------------------
	// onTrackMeta
	// ----------------------------------------------------------------------
	final class Audio106960$16 implements TrackInfoCallback {
		final Audio106960 owner;
		final AudioItem item;
		
		Audio106960$16(Audio106960 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
	    @Override
	    public final void onTrackMeta(final TrackMeta trackM)
	    {
    		// Closes dialog 3, fills the owner's track info fields from item and the metadata,
    		// then shows dialog 2.
    		owner.removeDialog(3);
    		Audio106960.access$4600(owner);
    		owner.trackInfoTitle = item.title;
        	// Null metadata clears artist, album and year so no values from a previously shown
        	// track remain.
        	if (trackM != null){
        		owner.trackInfoArtist = trackM.artist;
        		owner.trackInfoAlbum = trackM.album;
        		owner.trackInfoYear = trackM.year;
        	}else{
        		owner.trackInfoArtist = "";
        		owner.trackInfoAlbum = "";
        		owner.trackInfoYear = "";
        	}
        	// The shoutcast field is always cleared on this path, with or without metadata.
        	owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		Audio106960.access$4400(owner);
    		owner.trackInfoShowing = true;
    		Audio106960.access$4800(owner);
    		owner.showDialog(2);	
	    }
	}
