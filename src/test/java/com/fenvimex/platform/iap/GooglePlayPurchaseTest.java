/*
 * Drives IapManagerNative against StandInBillingService, bound in place of the store's billing
 * service, and reads each outcome as the callback string the engine receives. setUp loads the game
 * library, resets Engine, initializes the platform and clears the static sManager, so every test
 * starts with no manager. setupWithStore binds the service and waits for a successful
 * onSetupCompleted. buy launches a purchase, passes the store's answer back through
 * FenvimexPlatform.onActivityResult and returns onPurchaseCompleted. await drains the main looper
 * between waits, because callbacks reach the engine from other threads.
 */
package com.fenvimex.platform.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
	Activity mActivity;
	StandInBillingService mStore;

	@Before
	public void setUp() {
		System.loadLibrary("game");
		Engine.reset();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		FenvimexPlatform.initialize(mActivity, new NPConfig("app"), null);
		// Without this, a manager left by an earlier test would carry over.
		IapManagerNative.sManager = null;
		mStore = new StandInBillingService(mActivity);
	}

	void setupWithStore() throws Exception {
		// Binding to this component now reaches mStore; without it, setup finds no service, as the
		// first test shows.
		shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "Billing"), mStore);
		IapManagerNative.setup();
		assertEquals("onSetupCompleted(Result: Billing setup (response: 0:OK))", await("onSetupCompleted"));
	}

	/** Runs the main looper until the engine receives the call; clears the calls after. */
	static String await(String name) throws Exception {
		// 500 rounds, each a looper drain and a wait of up to 10 ms, so about 5 seconds before it
		// fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String call = Engine.waitFor(name + "(", 10);
			if (call != null) {
				// Cleared so the next await sees only calls made after this one.
				Engine.clear();
				return call;
			}
		}
		fail(name + " never reached the engine");
		return null;
	}

	String buy(String sku, String payload, int resultCode, int response) throws Exception {
		IapManagerNative.purchase(sku, payload);
		shadowOf(Looper.getMainLooper()).idle();
		int request = shadowOf(mActivity).getLastIntentSenderRequest().requestCode;
		// The request code of the launched buy intent routes answerBuy's data back; true means the
		// platform handled it.
		assertTrue(FenvimexPlatform.onActivityResult(request, resultCode, mStore.answerBuy(response)));
		return await("onPurchaseCompleted");
	}

	@Test
	public void setupWithoutStoreIsUnavailable() throws Exception {
		IapManagerNative.setup();
		assertEquals("onSetupCompleted(Result: Billing service not found (response: 109:Billing service unavailable))",
				await("onSetupCompleted"));
		IapManagerNative.queryPurchases();
		assertEquals("onQueryPurchasesCompleted(Result: 109:Billing service unavailable, [])",
				await("onQueryPurchasesCompleted"));
	}

	@Test
	public void storeWithoutBackendIgnoresEveryCall() throws Exception {
		// With the Amazon store type no manager is created, so every call below is ignored.
		FenvimexPlatform.getConfig().setStoreType(NPConst.StoreType.amazon);
		IapManagerNative.setup();
		IapManagerNative.querySkuDetails(Arrays.asList("gem"));
		IapManagerNative.queryPurchases();
		IapManagerNative.purchase("gem");
		IapManagerNative.consume("{}");
		assertNull(IapManagerNative.sManager);
	}

	@Test
	public void queriesAnswerWhatTheStoreHolds() throws Exception {
		mStore.addSku("gem", "Gem", "A gem", "¥120", "JPY");
		setupWithStore();
		IapManagerNative.queryPurchases();
		assertEquals("onQueryPurchasesCompleted(Result: 0:OK, [])", await("onQueryPurchasesCompleted"));
		IapManagerNative.querySkuDetails(Arrays.asList("gem", "sword"));
		String call = await("onSkuDetailCompleted");
		// "gem" comes back with its details; "sword", unknown to the store, is listed in the last
		// argument.
		assertTrue(call, call.startsWith("onSkuDetailCompleted(Result: 0:OK, [SkuDetails{mItemType=\"inapp\", mSku=\"gem\""));
		assertTrue(call, call.endsWith("}], [\"sword\"])"));
		assertEquals("¥120", IapManagerNative.sManager.getSkuDetails("gem").getLocalizePrice());
	}

	@Test
	public void ownedPurchaseIsConsumedOnce() throws Exception {
		String json = mStore.addOwned(mActivity.getPackageName(), "gem", "p1");
		setupWithStore();
		IapManagerNative.queryPurchases();
		String call = await("onQueryPurchasesCompleted");
		// The owned purchase's JSON appears inside the reported Purchase.
		assertTrue(call, call.startsWith("onQueryPurchasesCompleted(Result: 0:OK, [Purchase{") && call.contains(json));
		IapManagerNative.consume(json);
		assertTrue(await("onConsumeCompleted").startsWith("onConsumeCompleted(Result: 0:OK, Purchase{"));
		// Consuming the same JSON again finds nothing: response 110 and a null purchase.
		IapManagerNative.consume(json);
		assertEquals("onConsumeCompleted(Result: No in-app purchase to consume (response: 110:Invalid consumption attempt), null)",
				await("onConsumeCompleted"));
	}

	@Test
	public void purchaseIsNotCompletedByDefault() throws Exception {
		setupWithStore();
		// No SKU was added, so the store refuses with response 4 and no activity result is needed.
		IapManagerNative.purchase("gem");
		assertEquals("onPurchaseCompleted(Result: Unable to buy item gem (response: 4:Item Unavailable), null)",
				await("onPurchaseCompleted"));
	}

	@Test
	public void purchaseCompletesWithItsPayload() throws Exception {
		mStore.addSku("gem", "Gem", "A gem", "¥120", "JPY");
		setupWithStore();
		String call = buy("gem", "payload-1", Activity.RESULT_OK, 0);
		assertTrue(call, call.startsWith("onPurchaseCompleted(Result: 0:OK, Purchase{mItemType=\"inapp\""));
		assertTrue(call, call.contains("payload-1"));
		assertEquals("gem", IapManagerNative.sManager.getPurchases().get(0).getSku());
	}

	@Test
	public void purchaseCanceledOrFailed() throws Exception {
		mStore.addSku("gem", "Gem", "A gem", "¥120", "JPY");
		setupWithStore();
		// RESULT_CANCELED gives 105 whatever the response; RESULT_OK with response 6 gives a
		// failure.
		assertEquals("onPurchaseCompleted(Result: Purchase canceled (response: 105:User canceled), null)",
				buy("gem", null, Activity.RESULT_CANCELED, 1));
		assertEquals("onPurchaseCompleted(Result: Purchase failed (response: 6:Error), null)",
				buy("gem", null, Activity.RESULT_OK, 6));
	}
}
