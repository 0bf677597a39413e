/*
 * Turns a result Bundle sent by HttpTask into a Bitmap and hands it to the subclass's onCompleted,
 * on the thread of this handler's looper.
 */
package com.fenvimex.platform.api.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvimex.platform.config.NPConst;

public abstract class HttpImageHandler extends Handler {

    public abstract void onCompleted(int resultCode, int httpCode, Bitmap bitmap,
                                     String errorMsg);

    @Override
    public void handleMessage(Message message) {
        Bundle bundle = message.getData();
        int resultCode = bundle.getInt(HttpConst.HTTP_RESULT_CODE);
        String error = bundle.getString(HttpConst.HTTP_ERROR_MSG);
        int status = bundle.getInt(HttpConst.HTTP_STATUS_CODE);
        Bitmap bitmap = null;
        // Only a RESULT_OK message is decoded; for any other code the bitmap passed on is null,
        // and BitmapFactory also returns null when the bytes are not a decodable image.
        if (resultCode == NPConst.RESULT_OK) {
            byte[] byteArray = bundle.getByteArray(HttpConst.HTTP_RESPONSE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        }
        onCompleted(resultCode, status, bitmap, error);
    }
}
