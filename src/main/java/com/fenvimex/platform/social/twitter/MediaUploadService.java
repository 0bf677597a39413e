package com.fenvimex.platform.social.twitter;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Retrofit definition for uploading an image, whose returned media id a tweet can then refer to.
 */
interface MediaUploadService {

    /**
     * The file is sent as the "media" part of a multipart body.
     */
    @Multipart
    @POST("/1.1/media/upload.json")
    void upload(
            @Part("media") TypedFile file,
            Callback<com.fenvimex.platform.social.twitter.Media> cb);

}
