/*
 * Adapts Android's AsyncTask to lambdas. executeOnThread runs on the worker thread with the whole
 * vararg array, onProgress receives the values passed to publishProgress, and onComplete gets the
 * result on the main thread.
 */
package com.altalin.contentdownloadplugin.utils

import android.os.AsyncTask

open class AsyncTaskKt<A, B, C>(val executeOnThread: (Array<out A>) -> C, val onProgress: (Array<out B>) -> Unit,
                                  val onComplete: (C) -> Unit) : AsyncTask<A, B, C>() {
    protected override fun doInBackground(vararg params: A): C {
        return executeOnThread(params)
    }

    protected override fun onProgressUpdate(vararg values: B) {
        onProgress(values)
    }

    override fun onPostExecute(result: C) {
        onComplete(result)
    }
}
