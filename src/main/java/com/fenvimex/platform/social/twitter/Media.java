package com.fenvimex.platform.social.twitter;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an uploaded media item returned by media/upload.
 */
class Media {

    /**
     * Fields Gson fills directly keep their defaults, 0 or null, when the JSON lacks the key.
     */
    @SerializedName("media_id")
    public final long mediaId;
    /**
     * The id as a string, which keeps it exact; statuses/update takes it in media_ids.
     */
    @SerializedName("media_id_string")
    public final String mediaIdString;
    @SerializedName("size")
    public final long size;

    /**
     * Gson can fill these final fields without this constructor; it is kept for direct
     * construction.
     */
    public Media(long mediaId, String mediaIdString, long size) {
        super();
        this.mediaId = mediaId;
        this.mediaIdString = mediaIdString;
        this.size = size;
    }

}
