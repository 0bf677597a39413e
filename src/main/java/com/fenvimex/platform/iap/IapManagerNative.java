/*
 * Picks the store backend from the platform config, builds it lazily by reflection and relays
 * native calls to it. Only setup registers the native listener, tied to the platform's GL view, so
 * results of calls made before setup reach no native code, and later results arrive on that view's
 * thread.
 */
package com.fenvimex.platform.iap;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;

import java.util.List;

/**
 * Static entry points for native code; every call goes through the one lazily made manager, and
 * does nothing while there is none.
 */
public class IapManagerNative {

	static IapManager sManager;
	/**
	 * One listener is shared by every setup call; since register skips a listener already present,
	 * repeated setup never adds a second entry.
	 */
	static IapListener sNativeListener;

	static IapListener getListener() {
		if (sNativeListener == null) {
			sNativeListener = new IapListenerNative();
		}
		return sNativeListener;
	}

	public static IapManager sharedInstance() {
		// The store type picks the backend class by name, so only the chosen backend class has to
		// be present. An unmatched store type or a failed load leaves sManager null, is logged,
		// and is tried again on the next call.
		if (sManager == null) {
			NPConfig config = FenvimexPlatform.getConfig();
			try {
				if (config.getStoreType() == NPConst.StoreType.google_play) {
					Class<?> manager = Class.forName("com.fenvimex.platform.iap.google.PurchaseManager");
					sManager = (IapManager) manager.newInstance();
				} else if (config.getStoreType() == NPConst.StoreType.softbank) {
					Class<?> manager = Class.forName("com.fenvimex.platform.iap.openiab.IABManager");
					sManager = (IapManager) manager.newInstance();
				} else if (config.getStoreType() == NPConst.StoreType.amazon) {
					Class<?> manager = Class.forName("com.fenvimex.platform.amazon.iap.IAPManager");
					sManager = (IapManager) manager.newInstance();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (sManager == null) {
				NPLog.e("Platform", "No in-app purchase backend for store type " + config.getStoreType());
			}
		}
		return sManager;
	}

	public static void setup() {
		IapManager manager = sharedInstance();
		if (manager == null) {
			return;
		}
		manager.register(getListener(), FenvimexPlatform.getGLView());
		manager.setup();
	}
		
	public static void querySkuDetails(List<String> skuList) {
		IapManager manager = sharedInstance();
		if (manager == null) {
			return;
		}
		manager.querySkuDetails(skuList);
	}

	public static void queryPurchases() {
		IapManager manager = sharedInstance();
		if (manager == null) {
			return;
		}
		manager.queryPurchases();
	}

	public static void purchase(String sku) {
		purchase(sku, null);
	}
	
	public static void purchase(String sku, String payload) {
		IapManager manager = sharedInstance();
		if (manager == null) {
			return;
		}
		manager.purchase(sku, payload);
	}

	/**
	 * The purchase is found by its exact JSON text among those the backend holds, so native code
	 * must pass back the string it received unchanged.
	 */
	public static void consume(String json) {
		IapManager manager = sharedInstance();
		if (manager == null) {
			return;
		}
		IapPurchase purchase = manager.getPurchase(json);
		if (purchase == null) {
			NPLog.e("Platform", "Purchase data not found. json=" + json);
		}
		manager.consume(purchase);
	}
}
