// Stand-in for the Facebook SDK's RequestAsyncTask: runs requests in the background, then their callbacks on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response[]> {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    @Override
    protected Response[] doInBackground(Void... params) {
        Response[] responses = new Response[mRequests.length];
        for (int i = 0; i < mRequests.length; i++) {
            responses[i] = mRequests[i].executeAndWait();
        }
        return responses;
    }

    @Override
    protected void onPostExecute(Response[] responses) {
        for (int i = 0; i < mRequests.length; i++) {
            mRequests[i].deliver(responses[i]);
        }
    }
}
