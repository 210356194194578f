package com.garvevik.gong;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. A subclass does the lookup in doInBackground and either returns
 * the data or records the exception that stopped it; onPostExecute hands one of them to the
 * callback on the main thread. A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackData> {

    public interface Callback {
        void onTrackInfo(TrackData trackData);

        void onError(Exception exception);
    }

    private final Callback callback;
    private Exception error;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    protected final TrackData fail(Exception exception) {
        error = exception;
        return null;
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onTrackInfo(trackData);
        }
    }
}
