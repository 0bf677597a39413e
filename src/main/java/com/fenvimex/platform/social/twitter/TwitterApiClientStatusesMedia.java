package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

/**
 * Provides access to a StatusesMedia retrofit service.
 */
class TwitterApiClientStatusesMedia extends TwitterApiClient {

    /**
     * The tweets posted through this client are sent with the credentials of this session.
     */
    public TwitterApiClientStatusesMedia(Session session) {
        super(session);
    }

    /**
     * Provides access to the StatusesMediaService service client.
     */
    public StatusesMediaService getStatusesMediaService() {
        return getService(StatusesMediaService.class);
    }
}
