/*
 * Retrofit interface for GET friends/list, which returns one page parsed into Friend. The
 * overloads differ only in naming the user by numeric id or by screen name, and results go to the
 * callback asynchronously.
 */
package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

interface FriendService {

    @GET("/1.1/friends/list.json")
    void list(
            @Query("user_id") Long user_id,
            @Query("cursor") Long cursor,
            @Query("count") Long count,
            @Query("skip_status") Boolean skip_status,
            @Query("include_user_entities") Double include_user_entities,
            Callback<com.fenvimex.platform.social.twitter.Friend> cb);
    
    /**
     * Retrofit leaves null query arguments out of the request, so unused options can be passed as
     * null.
     */
    @GET("/1.1/friends/list.json")
    void list(
            @Query("screen_name") String screen_name,
            @Query("cursor") Long cursor,
            @Query("count") Long count,
            @Query("skip_status") Boolean skip_status,
            @Query("include_user_entities") Double include_user_entities,
            Callback<com.fenvimex.platform.social.twitter.Friend> cb);

}
