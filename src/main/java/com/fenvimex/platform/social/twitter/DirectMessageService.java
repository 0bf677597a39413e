/*
 * Retrofit interface that posts a direct message as a form-encoded request. Both methods hit the
 * same endpoint, return void and deliver the parsed DirectMessage or an error to the callback
 * asynchronously.
 */
package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

interface DirectMessageService {

    /**
     * Addresses the recipient by numeric user id.
     */
    @FormUrlEncoded
    @POST("/1.1/direct_messages/new.json")
    void send(
            @Field("user_id") Long userId,
            @Field("text") String text,
            Callback<com.fenvimex.platform.social.twitter.DirectMessage> cb);
    
    /**
     * Addresses the recipient by screen name instead of numeric user id.
     */
    @FormUrlEncoded
    @POST("/1.1/direct_messages/new.json")
    void send(
            @Field("screen_name") String screen_name,
            @Field("text") String text,
            Callback<com.fenvimex.platform.social.twitter.DirectMessage> cb);

}
