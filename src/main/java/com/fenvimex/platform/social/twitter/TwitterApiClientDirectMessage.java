package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

/**
 * Provides access to a DirectMessage retrofit service.
 */
public class TwitterApiClientDirectMessage extends TwitterApiClient {

    /**
     * The service calls made through this client are signed with the credentials of this session.
     */
    public TwitterApiClientDirectMessage(Session session) {
        super(session);
    }

    /**
     * Provides access to the DirectMessage service client.
     */
    public DirectMessageService getDirectMessageService() {
        return getService(DirectMessageService.class);
    }

}
