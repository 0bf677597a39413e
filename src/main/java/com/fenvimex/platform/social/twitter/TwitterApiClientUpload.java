package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

/**
 * Provides access to a MediaUpload retrofit service.
 */
public class TwitterApiClientUpload extends TwitterApiClient {

    /**
     * The media uploaded through this client is sent with the credentials of this session.
     */
    public TwitterApiClientUpload(Session session) {
        super(session);
    }

    /**
     * Provides access to the MediaUploadService service client.
     */
    public MediaUploadService getMediaUploadService() {
        // getService builds the Retrofit service for this interface, whose requests go out with
        // this client's session.
        return getService(MediaUploadService.class);
    }
}
