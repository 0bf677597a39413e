package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

/**
 * Provides access to a Friend retrofit service.
 */
public class TwitterApiClientFriend extends TwitterApiClient {

    /**
     * The friends list requests made through this client use the credentials of this session.
     */
    public TwitterApiClientFriend(Session session) {
        super(session);
    }

    /**
     * Provides access to the FriendService service client.
     */
    public FriendService getFriendService() {
        return getService(FriendService.class);
    }
}
