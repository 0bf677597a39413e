// Stand-in for the Twitter kit's TwitterApiClient: Retrofit 1.9 services whose requests carry the
// session's token and are answered in process by TwitterStandIn. Calls complete before they return.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

import java.util.concurrent.Executor;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class TwitterApiClient {

    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final RestAdapter mRestAdapter;

    public TwitterApiClient(Session session) {
        // Without a session the requests go unsigned and the service refuses them.
        final TwitterAuthToken token = session != null ? session.getAuthToken() : null;
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(TwitterStandIn.API_URL)
                .setClient(TwitterStandIn.CLIENT)
                .setExecutors(DIRECT, DIRECT)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (token != null) {
                            // Only the token is sent; the real kit signs each request with a full
                            // OAuth 1.0a header.
                            request.addHeader("Authorization", "OAuth oauth_token=\"" + token.token + "\"");
                        }
                    }
                })
                .build();
    }

    protected <T> T getService(Class<T> service) {
        return mRestAdapter.create(service);
    }

    public StatusesService getStatusesService() {
        return getService(StatusesService.class);
    }
}
