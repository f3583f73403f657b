package com.syvetra.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask that keeps the Context it was created with: doInBackground runs on a worker thread,
 * onPostExecute on the main thread, started with execute(params).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final Context context;

    public BackgroundTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
