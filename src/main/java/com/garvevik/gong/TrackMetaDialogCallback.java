/*
 * Callback that turns a metadata lookup result for one AudioItem into the owner's track info
 * dialog state. A missing result still opens the dialog, with blank metadata fields.
 */
package com.garvevik.gong;

	// ----------------------------------------------------------------------
	// onTrackMeta
	// ----------------------------------------------------------------------
	final class TrackMetaDialogCallback implements TrackInfoCallback {
		final Audio106960 owner;
		final AudioItem item;
		
		TrackMetaDialogCallback(Audio106960 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
	    @Override
	    public final void onTrackMeta(final TrackMeta trackMeta)
	    {
    		// Closes the wait dialog, fills the owner's track info fields from item and the metadata,
    		// then shows the track info dialog.
    		owner.removeDialog(Audio106960.DIALOG_WAIT_TRACK_INFO);
    		Audio106960.clearPendingTrackTask(owner);
    		owner.trackInfoTitle = item.title;
        	// A null trackMeta gives empty strings rather than nulls, so nothing from an earlier
        	// track is carried over.
        	if (trackMeta != null){
        		owner.trackInfoArtist = trackMeta.artist;
        		owner.trackInfoAlbum = trackMeta.album;
        		owner.trackInfoYear = trackMeta.year;
        	}else{
        		owner.trackInfoArtist = "";
        		owner.trackInfoAlbum = "";
        		owner.trackInfoYear = "";
        	}
        	owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		Audio106960.resetTrackInfoScroll(owner);
    		owner.trackInfoShowing = true;
    		// Unlike ShowPlainTrackInfo, this clears the pending item only after the fields are
    		// filled and just before the dialog is shown.
    		Audio106960.clearPendingTrackItem(owner);
    		owner.showDialog(Audio106960.DIALOG_TRACK_INFO);	
	    }
	}
