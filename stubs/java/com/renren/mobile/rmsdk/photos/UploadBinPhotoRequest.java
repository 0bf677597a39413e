// Stand-in for the Renren SDK's UploadBinPhotoRequest: uploads a photo file with a caption; the
// connect center keeps each upload with the bytes read from the file.
package com.renren.mobile.rmsdk.photos;

import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.exception.RRException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class UploadBinPhotoRequest extends RequestBase<UploadBinPhotoResponse> {
    public File file;
    public String caption;
    public byte[] data;

    public static class Builder {
        private final UploadBinPhotoRequest mRequest = new UploadBinPhotoRequest();

        public Builder(File file) { mRequest.file = file; }
        public Builder setCaption(String caption) { mRequest.caption = caption; return this; }
        public UploadBinPhotoRequest create() { return mRequest; }
    }

    @Override
    public UploadBinPhotoResponse execute(RMConnectCenter center) throws RRException {
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RRException("cannot read " + file + ": " + e);
        }
        center.photos.add(this);
        return new UploadBinPhotoResponse(center.photos.size());
    }
}
