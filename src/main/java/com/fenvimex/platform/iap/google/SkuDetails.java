package com.fenvimex.platform.iap.google;

import com.fenvimex.platform.iap.IapSkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's store listing, read from the store's SKU details JSON.
 */
public class SkuDetails implements IapSkuDetails {

	String mItemType;
	String mSku;
	String mTitle;
	String mDescription;
	String mPriceCurrencyCode;
	String mPrice;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		// getString throws JSONException when productId is missing. The other fields become ""
		// when absent. The SKU keys mSkuDetailsMap.
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mPrice = o.optString("price");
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
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	/** The price as the store formats it for the user's locale, e.g. "¥120". */
	@Override
	public String getLocalizePrice() {
		return mPrice;
	}
}
