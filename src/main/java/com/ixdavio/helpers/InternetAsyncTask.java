/*
 * Reads the bNetwork field of a util.Utils built from the stored context on a background thread,
 * then passes that Boolean to the AsyncResult callback on the main thread.
 */
package com.ixdavio.helpers;

import android.content.Context;
import android.os.AsyncTask;

public class InternetAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface AsyncResult {
        void onResult(boolean result);
    }



    private Context context;
    private AsyncResult result;

    public InternetAsyncTask() {
        super();
    }

    /**
     * Use this factory rather than the bare constructor, which leaves both context and callback
     * null.
     */
    public static InternetAsyncTask newInstance(Context context, AsyncResult result) {
        InternetAsyncTask asyncTask = new InternetAsyncTask();
        asyncTask.result = result;
        asyncTask.context = context;
        return asyncTask;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return new util.Utils(context).bNetwork;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (result != null) {
            result.onResult(aBoolean);
        }
    }
}
