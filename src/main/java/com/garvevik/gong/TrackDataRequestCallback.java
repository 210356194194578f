/*
 * Callback for a track data request that passes successful data on to Audio106960.showTrackInfoFor
 * along with the item it was created for.
 */
package com.garvevik.gong;

	// ----------------------------------------------------------------------
	// onTrackData
	// ----------------------------------------------------------------------
	final class TrackDataRequestCallback implements TrackDataLoader.FileCallback {
		final Audio106960 owner;
		final AudioItem item;
		
		TrackDataRequestCallback(Audio106960 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
	    @Override
	    public final void onTrackData(TrackData trackData)
	    {
	    	Audio106960.showTrackInfoFor(owner, item, trackData);
	    }
	     
	    // ----------------------------------------------------------------------
	    // onError
	    // ----------------------------------------------------------------------
	    @Override
	    public final void onError(String content, int code)
		{
		    // Only codes -3 and -1 store the content in owner.lastBadHtml; any other code is
		    // dropped, and no dialog or toast is shown here.
		    if (code == -3 || code == -1){
		    	owner.lastBadHtml = content;
		    }
		}
	}
