package com.fenvimex.platform.iap.google;

import com.fenvimex.platform.iap.IapPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, read from the store's purchase JSON; the JSON text is kept as given,
 * since consume finds the purchase by it.
 */
public class Purchase implements IapPurchase {

	String mItemType;
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	String mToken;
	String mJson;
	String mSignature;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		// Malformed JSON throws JSONException. Missing keys give "" or 0, so a purchase without a
		// token gets "", which consume rejects with ERROR_MISSING_TOKEN.
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mToken = o.optString("purchaseToken");
		mJson = json;
		mSignature = signature;
	}

	@Override
	public String getJson() {
		return mJson;
	}

	@Override
	public String getOrderId() {
		return mOrderId;
	}

	@Override
	public String getSku() {
		return mSku;
	}

	@Override
	public String getItemType() {
		return mItemType;
	}

	@Override
	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	@Override
	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}
}
