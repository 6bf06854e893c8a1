/*
 * Adapts AsyncTask to a listener: each of the three hooks forwards its arguments or result to
 * OnTaskEvent, so callers supply behaviour without subclassing. The listener is used unchecked, so
 * it must be non-null.
 */
package com.altalin.contentdownloadplugin.tasks;

import android.os.AsyncTask;

public class SafeAsyncTask<A,B,C> extends AsyncTask<A,B,C> {

    public SafeAsyncTask(OnTaskEvent<A,B,C> listener){
        this.listener = listener;
    }

    OnTaskEvent<A,B,C> listener;

    @Override
    protected C doInBackground(A... as) {
        return this.listener.onTaskDoInBackground(as);
    }

    @Override
    protected void onProgressUpdate(B... bs) {
        super.onProgressUpdate(bs);
        this.listener.onTaskProgress(bs);
    }

    @Override
    protected void onPostExecute(C c) {
        super.onPostExecute(c);
        this.listener.onTaskPostExecute(c);
    }


    public interface OnTaskEvent<A,B,C>{
         C onTaskDoInBackground(A... as);
         void onTaskProgress(B... bs);
         void onTaskPostExecute(C c);
    }
}
