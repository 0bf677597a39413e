/*
 * A listener whose callbacks are all native methods, so each result goes straight to native code;
 * IapManagerNative registers one shared instance of it with the GL view.
 */
package com.fenvimex.platform.iap;

import java.util.List;

public class IapListenerNative implements IapListener {

	@Override
	public native void onSetupCompleted(IapResult result);

	@Override
	public native void onSkuDetailCompleted(IapResult result,
			List<IapSkuDetails> skuDetailsList, List<String> invalidSkus);

	@Override
	public native void onQueryPurchasesCompleted(IapResult result,
			List<IapPurchase> purchases);

	@Override
	public native void onPurchaseCompleted(IapResult result,
			IapPurchase purchase);

	@Override
	public native void onConsumeCompleted(IapResult result,
			IapPurchase purchase);

}
