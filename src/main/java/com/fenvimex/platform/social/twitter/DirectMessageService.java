package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit definitions for sending a direct message. Both overloads post to the same endpoint.
 */
interface DirectMessageService {

    /**
     * This overload's callback is typed as Friend even though the endpoint returns a message, so
     * the response is parsed into the wrong model.
     */
    @FormUrlEncoded
    @POST("/1.1/direct_messages/new.json")
    void send(
            @Field("user_id") Long userId,
            @Field("text") String text,
            Callback<com.fenvimex.platform.social.twitter.Friend> cb);
    
    /**
     * Addresses the recipient by screen name instead of numeric id.
     */
    @FormUrlEncoded
    @POST("/1.1/direct_messages/new.json")
    void send(
            @Field("screen_name") String screen_name,
            @Field("text") String text,
            Callback<com.fenvimex.platform.social.twitter.DirectMessage> cb);

}
