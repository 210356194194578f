package com.garvevik.gong;

import android.widget.Toast;

	// ----------------------------------------------------------------------
	// run
	// ----------------------------------------------------------------------
	final class ShowTrackInfoFailure implements Runnable {
		/**
		 * Failure path: closes the wait dialog and shows a long toast saying track info could not be
		 * fetched.
		 */
		final Audio106960 owner;
		
		ShowTrackInfoFailure(Audio106960 owner)
		{
			this.owner = owner;
		}
	     
	    @Override
	    public final void run()
	    {
	       owner.removeDialog(Audio106960.DIALOG_WAIT_TRACK_INFO);
	       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
