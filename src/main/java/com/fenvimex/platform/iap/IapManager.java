/*
 * Base for store-specific in-app purchase backends: subclasses implement the five abstract
 * operations and report back through the protected on* methods, which fan each result out to every
 * registered listener. Each callback is posted to its own listener's thread: the GL thread of the
 * view it was registered with, or else the activity's UI thread. Subclasses fill mSkuDetailsMap
 * and mPurchases, which the lookup methods read.
 */
package com.fenvimex.platform.iap;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.FenvimexPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class IapManager {

	/**
	 * Held weakly so the manager, kept as a static singleton by IapManagerNative, does not keep
	 * the activity alive; getActivity can therefore return null.
	 */
	private WeakReference<Activity> mRefActivity = null;
	protected Map<String, IapSkuDetails> mSkuDetailsMap = null;
	protected List<IapPurchase> mPurchases = null;
	/**
	 * Registration order is dispatch order, and each listener appears at most once.
	 */
	private List<ListenerListItem> mListener = null;
	private class ListenerListItem {
		public IapListener mListener;
		public GLSurfaceView mGLView;
		public ListenerListItem(IapListener listener, GLSurfaceView view) {
			mListener = listener;
			mGLView = view;
		}
	};

	public IapManager() {
		mRefActivity = new WeakReference<Activity>(FenvimexPlatform.getActivity());
		mListener = new ArrayList<ListenerListItem>();
	}

	public abstract void setup();
	public abstract void querySkuDetails(List<String> skuList);
	public abstract void queryPurchases();
	public abstract void purchase(String sku, String payload);
	public abstract void consume(IapPurchase purchase);

	public void register(IapListener listener) {
		register(listener, null);
	}
	
	/**
	 * Listeners are matched by identity, so registering the same listener again, even with another
	 * view, keeps the first entry and its view.
	 */
	public void register(IapListener listener, GLSurfaceView view) {
		for (ListenerListItem item : mListener) {
			if (item.mListener == listener) {
				return;
			}
		}
		ListenerListItem item = new ListenerListItem(listener, view);
		mListener.add(item);
	}

	public void unregister(IapListener listener) {
		// Only the first match is removed; the break right after remove ends the loop before the
		// iterator sees the changed list.
		for (ListenerListItem item : mListener) {
			if (item.mListener == listener) {
				mListener.remove(item);
				break;
			}
		}
	}

	/**
	 * Relies on a subclass having set mSkuDetailsMap; returns a new list, so changing it does not
	 * touch the map.
	 */
	public List<IapSkuDetails> getSkuDetailsList() {
		return new ArrayList<IapSkuDetails>(mSkuDetailsMap.values());
	}

	public IapSkuDetails getSkuDetails(String sku) {
		return mSkuDetailsMap.get(sku);
	}

	List<IapPurchase> getPurchases() {
		return mPurchases;
	}

	/**
	 * Matches by exact equality of the purchase's JSON text and yields null when no held purchase
	 * matches.
	 */
	IapPurchase getPurchase(String json) {
		IapPurchase purchase;
		for (IapPurchase p : mPurchases) {
			if (p.getJson().equals(json)) {
				purchase = p;
				return purchase;
			}
		}
		purchase = null;
		return purchase;
	}

	protected void onSetupCompleted(final IapResult result) {
		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
				// The callback is posted rather than called, so it runs later on the target thread
				// and this method returns at once.
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onSetupCompleted(result);
					}
				});
			}
		}
	}

	protected void onSkuDetailCompleted(final IapResult result, final List<IapSkuDetails> skuDetailsList,
			final List<String> invalidSkus) {
		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onSkuDetailCompleted(result, skuDetailsList, invalidSkus);
					}
				});
			}
		}
	}

	protected void onQueryPurchaseCompleted(final IapResult result, final List<IapPurchase> purchases) {
		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onQueryPurchasesCompleted(result, purchases);
					}
				});
			}
		}
	}

	protected void onPurchaseCompleted(final IapResult result, final IapPurchase purchase) {
		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onPurchaseCompleted(result, purchase);
					}
				});
			}
		}
	}

	protected void onConsumeCompleted(final IapResult result, final IapPurchase failurePurchase) {
		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onConsumeCompleted(result, failurePurchase);
					}
				});
			}
		}
	}

	protected Activity getActivity() {
		return mRefActivity.get();
	}

	protected void runOnUiThread(Runnable runnable) {
		mRefActivity.get().runOnUiThread(runnable);
	}
	
	/**
	 * A GL view wins over the activity; with no view and no live activity the runnable is dropped
	 * without notice.
	 */
	protected void runOnTargetThread(GLSurfaceView view, Runnable runnable) {
		if (view != null) {
			view.queueEvent(runnable);
		} else if (getActivity() != null) {
			getActivity().runOnUiThread(runnable); 
		}
	}
}
