/*
 * Callbacks a caller receives when each asynchronous in-app purchase operation finishes; every one
 * carries an IapResult that tells success, cancel or failure.
 */
package com.fenvimex.platform.iap;

import java.util.List;

public interface IapListener {

	void onSetupCompleted(IapResult result);
	void onSkuDetailCompleted(IapResult result, List<IapSkuDetails> skuDetailsList, List<String> invalidSkus);
	void onQueryPurchasesCompleted(IapResult result, List<IapPurchase> purchases); 
	void onPurchaseCompleted(IapResult result, IapPurchase purchase);
	void onConsumeCompleted(IapResult result, IapPurchase purchase);
}
