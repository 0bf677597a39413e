/*
 * A store-neutral outcome whose code, raw response and message are set by subclasses. Only
 * RESULT_SUCCESS counts as success, so isFailure is also true for a canceled result and for an
 * unset code.
 */
package com.fenvimex.platform.iap;

abstract public class IapResult {

	public enum ResultCode {
		RESULT_SUCCESS,
		RESULT_FAILURE,
		RESULT_CANCELED,

		RESULT_CLIENT_ERROR,
		RESULT_INAPP_UNAVAILABLE,
		RESULT_SERVER_ERROR,
		RESULT_RESPONSE_ERROR,
		RESULT_USERDATA_ERROR,
		RESULT_NO_REPLY,
	}

	protected ResultCode mResultCode;
	protected int mResponseCode;
	protected String mMessage;

	public ResultCode getResultCode() {
		return mResultCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResultCode == ResultCode.RESULT_SUCCESS;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isCanceled() {
		return (mResultCode == ResultCode.RESULT_CANCELED);
	}
}
