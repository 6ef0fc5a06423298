/*
 * Forwards AsyncTask's three phases to an AsyncResult: onPreExecute and onPostExecute on the main
 * thread, doInBackground on the worker thread, each skipped when no callback was given.
 */
package com.ixdavio.helpers;

import android.os.AsyncTask;

public class TareaAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface AsyncResult {
        void doInBackground();
        void onPreExecute();
        void onPostExecute();
    }

    private AsyncResult result;

    public TareaAsyncTask() {
        super();
    }

    public static TareaAsyncTask newInstance(AsyncResult result) {
        TareaAsyncTask asyncTask = new TareaAsyncTask();
        asyncTask.result = result;
        return asyncTask;
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (result != null) {
            result.onPreExecute();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (result != null) {
            result.doInBackground();
        }
        // The result is always null, so the Boolean handed to onPostExecute carries nothing and is
        // not passed on to the callback.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (result != null) {
            result.onPostExecute();
        }
    }

}
