/*
 * Decodes the response bytes of a HttpTask result Bundle as UTF-8 text and passes the codes, the
 * text and the error message to the subclass's onCompleted.
 */
package com.fenvimex.platform.api.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.config.NPConst;

public abstract class HttpStringHandler extends Handler {

	static int count = 0;
    public abstract void onCompleted(int resultCode, int httpCode, String response, String errorMsg);

    @SuppressWarnings("deprecation")
    @Override
    public void handleMessage(Message message) {
        Bundle bundle = message.getData();
        int resultCode = bundle.getInt(HttpConst.HTTP_RESULT_CODE);
        String error = bundle.getString(HttpConst.HTTP_ERROR_MSG);
        int status = bundle.getInt(HttpConst.HTTP_STATUS_CODE);
        String response = null;
        try {
        	byte[] byteArray = bundle.getByteArray(HttpConst.HTTP_RESPONSE);
	        int offset = 0;
	        int length = byteArray.length;
	        // skip a UTF-8 byte order mark
	        if (length >= 3 && byteArray[0] == (byte) 0xEF && byteArray[1] == (byte) 0xBB && byteArray[2] == (byte) 0xBF) {
	        	// For the bytes EF BB BF 7B 7D, offset becomes 3 and length becomes 2, so the text
	        	// is {}.
	        	offset = 3;
	        	length -= offset;
	        }
	        response = new String(byteArray, offset, length, HttpConst.ENCODING_RESPONSE);
    	} catch (Exception e) {
    		// Any failure, such as a missing byte array, leaves response null. The code becomes
    		// RESULT_ERROR_RESPONSE with the exception text only when it was already not RESULT_OK
    		// and no message was set.
    		if (resultCode != NPConst.RESULT_OK && error == null) {
	    		resultCode = NPConst.RESULT_ERROR_RESPONSE;
	        	error = e.toString() + NPLog.getMetaInfo(e);
	    	}
    	}
        onCompleted(resultCode, status, response, error);
    }
}
