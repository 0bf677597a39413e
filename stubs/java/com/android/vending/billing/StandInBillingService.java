// Stand-in for the Google Play store's in-app billing service: the store end of
// IInAppBillingService, answering unpaid. No SKU is known, no purchase is owned and the buy
// screen never completes a purchase, until a test's own call (addSku, addOwned, answerBuy) says
// otherwise. The host (StartApp) or a test hands it to bindService (Robolectric's
// setComponentNameAndServiceForBindService); without it the app finds no billing service.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {

	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mSkuDetails = new LinkedHashMap<String, String>();
	// purchase token -> { sku, purchase JSON, signature }
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private String mPendingPackage, mPendingSku, mPendingPayload;
	private int mOrderCount = 0;

	public StandInBillingService(Context context) {
		mContext = context;
	}

	/** Test call: the store sells this in-app item. */
	public synchronized void addSku(String sku, String title, String description, String price,
			String currencyCode) {
		try {
			mSkuDetails.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
					.put("title", title).put("description", description).put("price", price)
					.put("price_currency_code", currencyCode).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Test call: the user already owns this item; returns its purchase JSON. */
	public synchronized String addOwned(String packageName, String sku, String payload) {
		return own(packageName, sku, payload);
	}

	/**
	 * Test call: the open buy screen closes with this response code (0 buys the item) and gives
	 * the data the activity result carries; null when no buy screen is open.
	 */
	public synchronized Intent answerBuy(int responseCode) {
		if (mPendingSku == null) {
			return null;
		}
		Intent data = new Intent().putExtra("RESPONSE_CODE", responseCode);
		if (responseCode == OK) {
			String json = own(mPendingPackage, mPendingSku, mPendingPayload);
			data.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
		}
		mPendingSku = null;
		return data;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" is accepted here, while the store's version 3 API also accepts "subs" for
		// subscriptions.
		return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			return response(DEVELOPER_ERROR);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mSkuDetails.containsKey(sku) && "inapp".equals(type)) {
				details.add(mSkuDetails.get(sku));
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (isBillingSupported(apiVersion, packageName, type) != OK) {
			return response(BILLING_UNAVAILABLE);
		}
		if (!mSkuDetails.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(sku)) {
				return response(ITEM_ALREADY_OWNED);
			}
		}
		mPendingPackage = packageName;
		mPendingSku = sku;
		mPendingPayload = developerPayload;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The continuation token is ignored. Every owned item comes in one answer with no
		// INAPP_CONTINUATION_TOKEN, unlike the store, which pages long lists.
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			if ("inapp".equals(type)) {
				skus.add(owned[0]);
				data.add(owned[1]);
				signatures.add(owned[2]);
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return (mOwned.remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
	}

	private String own(String packageName, String sku, String payload) {
		mOrderCount++;
		String token = "token." + sku + "." + mOrderCount;
		try {
			JSONObject json = new JSONObject().put("orderId", "stand-in." + mOrderCount)
					.put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", token);
			if (payload != null) {
				json.put("developerPayload", payload);
			}
			String text = json.toString();
			mOwned.put(token, new String[] { sku, text, sign(text) });
			return text;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Not a real signature: a digest of the purchase JSON, so it changes with the data. */
	private static String sign(String json) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
