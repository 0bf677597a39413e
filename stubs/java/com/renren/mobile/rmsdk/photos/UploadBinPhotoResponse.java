// Stand-in for the Renren SDK's UploadBinPhotoResponse: the id given to the uploaded photo.
package com.renren.mobile.rmsdk.photos;

public class UploadBinPhotoResponse {
    public final long photoId;

    public UploadBinPhotoResponse(long photoId) {
        this.photoId = photoId;
    }
}
