package com.garvevik.gong;

import android.widget.Toast;

	// ----------------------------------------------------------------------
	// run
	// ----------------------------------------------------------------------
	final class Audio106960$18 implements Runnable {
		/**
		 * Failure path: closes dialog 3 and shows a long toast saying track info could not be
		 * fetched.
		 */
		final Audio106960 owner;
		
		Audio106960$18(Audio106960 owner)
		{
			this.owner = owner;
		}
	     
	    @Override
	    public final void run()
	    {
	       owner.removeDialog(3);
	       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
