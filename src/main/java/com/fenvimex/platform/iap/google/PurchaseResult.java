/*
 * The Google Play backend's result, turning a raw response code into a ResultCode and composing a
 * message from that code's description.
 */
package com.fenvimex.platform.iap.google;

import com.fenvimex.platform.iap.IapResult;

public class PurchaseResult extends IapResult {

    public PurchaseResult(int responseCode, String message) {
        // Map the raw response code to a result code; unknown codes leave it unset
        switch (responseCode) {
            case 0:
                mResultCode = IapResult.ResultCode.RESULT_SUCCESS;
                break;

            case 1:
            case 105:
                mResultCode = IapResult.ResultCode.RESULT_CANCELED;
                break;

            case 3:
            case 4:
            case 5:
            case 109:
                mResultCode = IapResult.ResultCode.RESULT_INAPP_UNAVAILABLE;
                break;

            case 101:
                mResultCode = IapResult.ResultCode.RESULT_SERVER_ERROR;
                break;

            case 6:
            case 7:
            case 8:
            case 103:
            case 104:
            case 106:
            case 107:
            case 108:
            case 110:
            	mResultCode = IapResult.ResultCode.RESULT_FAILURE;
                break;

            case 102:
                mResultCode = IapResult.ResultCode.RESULT_RESPONSE_ERROR;
                break;

            // An unlisted code such as 2 leaves mResultCode null, which both isSuccess and
            // isCanceled reject, so the result reads as a failure.
            default:
                break;
        }
        mResponseCode = responseCode;
        setMessage(responseCode, message);
    }

    /**
     * Used when the caller already knows the result code; the raw code still feeds the message and
     * getResponseCode.
     */
    public PurchaseResult(IapResult.ResultCode resultCode, int responseCode, String message) {
	    mResultCode = resultCode;
	    mResponseCode = responseCode;
	    setMessage(responseCode, message);
    }

	/**
	 * A null or blank message becomes just the code's description; otherwise the description is
	 * appended, so message "Timed out" with code 6 gives "Timed out (response: " plus the
	 * description of 6 plus ")".
	 */
	private void setMessage(int responseCode, String message) {
        if (message == null || message.trim().length() == 0) {
        	mMessage = PurchaseManager.getResponseDesc(responseCode);
        } else {
        	mMessage = message + " (response: " + PurchaseManager.getResponseDesc(responseCode) + ")";
        }
	}

	@Override
    public String toString() {
        return "Result: " + getMessage();
    }
}
