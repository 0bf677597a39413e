// Stand-in for the Facebook SDK's Request: a Graph request answered by StubAccount with the session's token.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mMethod = httpMethod;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject go = response.getGraphObject();
                callback.onCompleted(go != null ? new GraphUser(go.getInnerJSONObject()) : null,
                        response);
            }
        });
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    /**
     * Answers from StubAccount instead of sending the request to the Graph API over the network,
     * and is package-private here, while the SDK's executeAndWait is public.
     */
    Response executeAndWait() {
        try {
            String token = mSession != null ? mSession.getAccessToken() : null;
            return new Response(new GraphObject(
                    StubAccount.graph(token, mMethod, mGraphPath, mParameters)), null);
        } catch (FacebookException e) {
            return new Response(null, e);
        }
    }

    void deliver(Response response) {
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }
}
