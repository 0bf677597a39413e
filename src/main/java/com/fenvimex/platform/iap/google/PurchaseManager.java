/*
 * Implements in-app purchasing against Google Play's billing service through its
 * IInAppBillingService binder. setup binds to the service and sets mSetupDone from
 * isBillingSupported. Every later call goes through checkSetup, so no store call is made before a
 * successful setup or after a disconnect. SKU details, purchase queries and consumption each run
 * on a new worker thread and report through the IapManager callbacks. purchase builds the buy
 * intent on the UI thread and registers for the activity result, which onActivityResultImpl turns
 * into a Purchase. mSkuDetailsMap and mPurchases are concurrent collections because worker threads
 * and the UI thread both change them.
 */
package com.fenvimex.platform.iap.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.iap.IapManager;
import com.fenvimex.platform.iap.IapPurchase;
import com.fenvimex.platform.iap.IapSkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Google Play backend: binds to the store's billing service (API version 3, in-app items only).
 * Store queries run on a worker thread; the buy screen runs on the UI thread and its result comes
 * back through FenvimexPlatform's activity result listeners. Results carry the store's response
 * code, or one of the local codes below.
 */
public class PurchaseManager extends IapManager implements FenvimexPlatform.OnActivityResultListener {

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Request code for startIntentSenderForResult; onActivityResultImpl returns false for every
	 * other code and leaves that result alone.
	 */
	static final int REQUEST_PURCHASE = 10001;

	// Store response codes
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int RESPONSE_DEVELOPER_ERROR = 5;
	public static final int RESPONSE_ERROR = 6;
	public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	// Local codes, for failures on this side of the store
	public static final int ERROR_REMOTE_EXCEPTION = 101;
	/**
	 * Local codes start at 101, clear of the store codes listed above, so one int in
	 * PurchaseResult can carry either kind.
	 */
	public static final int ERROR_BAD_RESPONSE = 102;
	public static final int ERROR_VERIFICATION_FAILED = 103;
	public static final int ERROR_SEND_INTENT_FAILED = 104;
	public static final int ERROR_USER_CANCELED = 105;
	public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = 106;
	public static final int ERROR_MISSING_TOKEN = 107;
	public static final int ERROR_UNKNOWN = 108;
	public static final int ERROR_SERVICE_UNAVAILABLE = 109;
	public static final int ERROR_INVALID_CONSUMPTION = 110;

	/**
	 * Bundle and Intent keys used in requests to and replies from the billing service; they must
	 * match the store's names exactly.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	static final String DETAILS_LIST = "DETAILS_LIST";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * volatile because the ServiceConnection callbacks write mService and mSetupDone on the main
	 * thread while worker threads read them in checkSetup.
	 */
	volatile IInAppBillingService mService = null;
	ServiceConnection mServiceConn = null;
	volatile boolean mSetupDone = false;

	public PurchaseManager() {
		super();
		// Both start empty: queryPurchases replaces mPurchases' contents, a completed purchase
		// adds to it and a consume removes from it.
		mSkuDetailsMap = new ConcurrentHashMap<String, IapSkuDetails>();
		mPurchases = new CopyOnWriteArrayList<IapPurchase>();
	}

	public static String getResponseDesc(int code) {
		switch (code) {
			case RESPONSE_OK: return "0:OK";
			case RESPONSE_USER_CANCELED: return "1:User Canceled";
			case RESPONSE_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
			case RESPONSE_ITEM_UNAVAILABLE: return "4:Item Unavailable";
			case RESPONSE_DEVELOPER_ERROR: return "5:Developer Error";
			case RESPONSE_ERROR: return "6:Error";
			case RESPONSE_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
			case RESPONSE_ITEM_NOT_OWNED: return "8:Item Not Owned";
			case ERROR_REMOTE_EXCEPTION: return "101:Remote exception during the store call";
			case ERROR_BAD_RESPONSE: return "102:Bad response from the store";
			case ERROR_VERIFICATION_FAILED: return "103:Purchase verification failed";
			case ERROR_SEND_INTENT_FAILED: return "104:Send intent failed";
			case ERROR_USER_CANCELED: return "105:User canceled";
			case ERROR_UNKNOWN_PURCHASE_RESPONSE: return "106:Unknown purchase response";
			case ERROR_MISSING_TOKEN: return "107:Missing purchase token";
			case ERROR_UNKNOWN: return "108:Unknown error";
			case ERROR_SERVICE_UNAVAILABLE: return "109:Billing service unavailable";
			case ERROR_INVALID_CONSUMPTION: return "110:Invalid consumption attempt";
			// Unlisted codes keep their number, e.g. 2 gives "2:Unknown response".
			default: return code + ":Unknown response";
		}
	}

	/**
	 * Binds to the store's billing service; the setup result comes when the binding answers (no
	 * binder means no store on the device).
	 */
	@Override
	public void setup() {
		final Activity activity = getActivity();
		// With no activity there is nothing to bind from, so setup fails at once and mSetupDone
		// stays false.
		if (activity == null) {
			onSetupCompleted(new PurchaseResult(ERROR_SERVICE_UNAVAILABLE, "No activity"));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A disconnect clears both fields, so checkSetup rejects every later call until
				// setup binds again.
				mSetupDone = false;
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				PurchaseResult result;
				if (mService == null) {
					result = new PurchaseResult(ERROR_SERVICE_UNAVAILABLE, "Billing service not found");
				} else {
					try {
						// isBillingSupported returns a store response code, which becomes the
						// setup result and, through isSuccess, mSetupDone.
						result = new PurchaseResult(mService.isBillingSupported(API_VERSION,
								activity.getPackageName(), ITEM_TYPE_INAPP), "Billing setup");
					} catch (RemoteException e) {
						result = new PurchaseResult(ERROR_REMOTE_EXCEPTION, "Billing setup");
					}
				}
				mSetupDone = result.isSuccess();
				NPLog.d("Platform", "PurchaseManager.setup: " + result);
				onSetupCompleted(result);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false no connection is made and onServiceConnected never runs,
		// so the failure is reported here.
		if (!activity.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			onSetupCompleted(new PurchaseResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not bound"));
		}
	}

	/** SKUs the store does not return are reported as invalid. */
	@Override
	public void querySkuDetails(final List<String> skuList) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				List<IapSkuDetails> details = new ArrayList<IapSkuDetails>();
				List<String> invalidSkus = new ArrayList<String>();
				PurchaseResult result;
				try {
					checkSetup();
					Bundle query = new Bundle();
					// Copied into a new ArrayList because the Bundle takes an ArrayList while the
					// caller may pass any List.
					query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skuList));
					Bundle reply = mService.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, query);
					checkResponse(reply.getInt(RESPONSE_CODE), "Querying SKU details");
					List<String> jsonList = reply.getStringArrayList(DETAILS_LIST);
					if (jsonList == null) {
						throw new PurchaseException(ERROR_BAD_RESPONSE, "No SKU details");
					}
					// Every requested SKU starts as invalid and is struck off as its details
					// arrive; e.g. asking for a, b and c with details only for a and c leaves
					// invalidSkus = [b].
					invalidSkus.addAll(skuList);
					for (String json : jsonList) {
						SkuDetails skuDetails = new SkuDetails(ITEM_TYPE_INAPP, json);
						// Details are also cached by SKU, replacing any earlier entry for the same
						// SKU.
						mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
						details.add(skuDetails);
						invalidSkus.remove(skuDetails.getSku());
					}
					result = new PurchaseResult(RESPONSE_OK, null);
				} catch (PurchaseException e) {
					// On a failure both lists are reported as they stand; a parse error partway
					// leaves details with the entries read so far and invalidSkus with those not
					// yet struck off.
					result = e.getResult();
				} catch (RemoteException e) {
					result = new PurchaseResult(ERROR_REMOTE_EXCEPTION, "Querying SKU details");
				} catch (JSONException e) {
					result = new PurchaseResult(ERROR_BAD_RESPONSE, "Parsing SKU details");
				}
				onSkuDetailCompleted(result, details, invalidSkus);
			}
		});
	}

	/** Replaces the known purchases with what the store says is owned now. */
	@Override
	public void queryPurchases() {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				List<IapPurchase> purchases = new ArrayList<IapPurchase>();
				PurchaseResult result;
				try {
					checkSetup();
					// A null continuation token asks the store for owned items from the start of
					// its list.
					Bundle reply = mService.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, null);
					checkResponse(reply.getInt(RESPONSE_CODE), "Querying purchases");
					List<String> dataList = reply.getStringArrayList(PURCHASE_DATA_LIST);
					List<String> signatureList = reply.getStringArrayList(DATA_SIGNATURE_LIST);
					// Data and signatures are paired by index, so lists of different sizes are
					// rejected as a bad response instead of being misaligned.
					if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
						throw new PurchaseException(ERROR_BAD_RESPONSE, "No purchase list");
					}
					for (int i = 0; i < dataList.size(); i++) {
						purchases.add(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
					}
					// The known purchases are replaced only after every entry parsed; a parse
					// failure leaves the earlier list in place.
					mPurchases.clear();
					mPurchases.addAll(purchases);
					result = new PurchaseResult(RESPONSE_OK, null);
				} catch (PurchaseException e) {
					result = e.getResult();
				} catch (RemoteException e) {
					result = new PurchaseResult(ERROR_REMOTE_EXCEPTION, "Querying purchases");
				} catch (JSONException e) {
					result = new PurchaseResult(ERROR_BAD_RESPONSE, "Parsing purchases");
				}
				onQueryPurchaseCompleted(result, purchases);
			}
		});
	}

	/**
	 * Opens the store's buy screen on the UI thread; the payload goes with the purchase and comes
	 * back in its JSON. The result is reported when the screen closes (onActivityResultImpl).
	 */
	@Override
	public void purchase(final String sku, final String payload) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Failures before the buy screen opens are reported at once with a null
					// purchase.
					checkSetup();
					Bundle reply = mService.getBuyIntent(API_VERSION, getPackageName(), sku, ITEM_TYPE_INAPP, payload);
					checkResponse(reply.getInt(RESPONSE_CODE), "Unable to buy item " + sku);
					PendingIntent buyIntent = reply.getParcelable(BUY_INTENT);
					if (buyIntent == null) {
						throw new PurchaseException(ERROR_BAD_RESPONSE, "No buy intent");
					}
					// Registered before the screen starts so its result is not missed; if starting
					// it fails the listener is removed again.
					FenvimexPlatform.setOnActivityResultListener(PurchaseManager.this);
					getActivity().startIntentSenderForResult(buyIntent.getIntentSender(),
							REQUEST_PURCHASE, new Intent(), 0, 0, 0);
				} catch (PurchaseException e) {
					onPurchaseCompleted(e.getResult(), null);
				} catch (RemoteException e) {
					onPurchaseCompleted(new PurchaseResult(ERROR_REMOTE_EXCEPTION, "Unable to buy item " + sku), null);
				} catch (IntentSender.SendIntentException e) {
					// Only this catch unregisters, since every other failure here happens before
					// the listener is registered.
					FenvimexPlatform.removeOnActivityResultListener(PurchaseManager.this);
					onPurchaseCompleted(new PurchaseResult(ERROR_SEND_INTENT_FAILED, "Unable to open the buy screen"), null);
				}
			}
		});
	}

	/** The buy screen's result; a bought item joins the known purchases. */
	@Override
	public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			return false;
		}
		// Unregisters on the first REQUEST_PURCHASE result, so each purchase call registers
		// afresh.
		FenvimexPlatform.removeOnActivityResultListener(this);
		Purchase purchase = null;
		PurchaseResult result;
		// Checked in order: canceled, any other non-OK activity result, missing data, a non-zero
		// RESPONSE_CODE, then the purchase itself; a missing RESPONSE_CODE extra counts as OK.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new PurchaseResult(ERROR_USER_CANCELED, "Purchase canceled");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new PurchaseResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Purchase result " + resultCode);
		} else if (data == null) {
			result = new PurchaseResult(ERROR_BAD_RESPONSE, "No purchase data");
		} else if (data.getIntExtra(RESPONSE_CODE, RESPONSE_OK) != RESPONSE_OK) {
			// The store's own code is reported, e.g. 7 when the item is already owned.
			result = new PurchaseResult(data.getIntExtra(RESPONSE_CODE, RESPONSE_OK), "Purchase failed");
		} else {
			String json = data.getStringExtra(PURCHASE_DATA);
			String signature = data.getStringExtra(DATA_SIGNATURE);
			try {
				if (json == null || signature == null) {
					// Missing extras are raised as a JSONException so they share the bad-response
					// path with unparsable JSON.
					throw new JSONException("No purchase data");
				}
				purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
				// The new purchase stays in mPurchases until it is consumed or replaced by
				// queryPurchases.
				mPurchases.add(purchase);
				result = new PurchaseResult(RESPONSE_OK, null);
			} catch (JSONException e) {
				result = new PurchaseResult(ERROR_BAD_RESPONSE, "Parsing purchase data");
			}
		}
		NPLog.d("Platform", "PurchaseManager.purchase: " + result);
		onPurchaseCompleted(result, purchase);
		// true tells the caller this result was handled here.
		return true;
	}

	/**
	 * A null purchase (one consume could not find) fails as an invalid consumption; a consumed
	 * purchase leaves the known purchases.
	 */
	@Override
	public void consume(final IapPurchase purchase) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				PurchaseResult result;
				try {
					checkSetup();
					// Only this package's Purchase objects of type inapp pass, because the
					// purchase token is read from Purchase.
					if (!(purchase instanceof Purchase) || !ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
						throw new PurchaseException(ERROR_INVALID_CONSUMPTION, "No in-app purchase to consume");
					}
					String token = ((Purchase) purchase).getToken();
					// An empty token counts as missing; Purchase reads the token with optString,
					// which gives an empty string when purchaseToken is absent.
					if (token == null || token.length() == 0) {
						throw new PurchaseException(ERROR_MISSING_TOKEN, "Consuming " + purchase.getSku());
					}
					checkResponse(mService.consumePurchase(API_VERSION, getPackageName(), token),
							"Consuming " + purchase.getSku());
					// Removed only after the store accepts the consume; Purchase does not override
					// equals, so only this very object leaves the list.
					mPurchases.remove(purchase);
					result = new PurchaseResult(RESPONSE_OK, null);
				} catch (PurchaseException e) {
					result = e.getResult();
				} catch (RemoteException e) {
					// A RemoteException can only come from consumePurchase, after the checks
					// above, so purchase is non-null here.
					result = new PurchaseResult(ERROR_REMOTE_EXCEPTION, "Consuming " + purchase.getSku());
				}
				onConsumeCompleted(result, purchase);
			}
		});
	}

	void checkSetup() throws PurchaseException {
		// All three must hold: setup succeeded, the binder is still connected, and an activity
		// exists for getPackageName.
		if (!mSetupDone || mService == null || getActivity() == null) {
			throw new PurchaseException(ERROR_SERVICE_UNAVAILABLE, null);
		}
	}

	/**
	 * Turns any store code other than RESPONSE_OK into a PurchaseException carrying that code, so
	 * each caller's catch reports it unchanged.
	 */
	static void checkResponse(int response, String message) throws PurchaseException {
		if (response != RESPONSE_OK) {
			throw new PurchaseException(response, message);
		}
	}

	String getPackageName() {
		return getActivity().getPackageName();
	}

	void runInBackground(Runnable task) {
		// Each call starts its own thread, so concurrent queries may run in parallel and their
		// callbacks may arrive in any order.
		new Thread(task, "PurchaseManager").start();
	}
}
