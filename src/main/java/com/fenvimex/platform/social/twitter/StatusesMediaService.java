package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit definition for posting a tweet that refers to media already uploaded by id.
 */
interface StatusesMediaService {
    /**
     * Create a tweet with media.
     *
     * @param status
     *          The content of the tweet
     * @param inReplyToStatusId
     *          The status id to be replied to
     * @param possiblySensitive
     *          Whether the content being uploaded might be sensitive
     * @param lat
     *          latitude coordinate
     * @param lon
     *          longitude coordinate
     * @param placeId
     *          A place in the world
     * @param displayCoordinates
     *          Whether or not to put a pin on the exact coordinates a tweet has
     *          been sent from
     * @param trimUser
     *          The trim_user flag
     * @param mediaIds
     *          A comma separated list of media IDs
     * @param cb
     *          The callback object
     */
    @FormUrlEncoded
    @POST("/1.1/statuses/update.json")
    void update(
            @Field("status") String status,
            @Field("in_reply_to_status_id") Long inReplyToStatusId,
            @Field("possibly_sensitive") Boolean possiblySensitive,
            @Field("lat") Double lat, 
            @Field("long") Double lon,
            @Field("place_id") String placeId,
            @Field("display_coordinates") Boolean displayCoordinates,
            @Field("trim_user") Boolean trimUser,
            @Field("media_ids") String mediaIds,
            Callback<Tweet> cb);
}
