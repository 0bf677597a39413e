package com.fenvimex.nbframework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * The web view that NBAndroid embeds for the engine: a WebView placed in the root view at the
 * frame the engine gives, clipped to the screen. The engine calls from its own thread, so the
 * view is only touched on the UI thread.
 */
public class NBWebViewController {
	/** Links open in the embedded view. */
	public static final int TARGET_SELF = 0;
	/** Links open in the device's browser; the embedded view keeps its page. */
	public static final int TARGET_EXTERNAL = 1;

	private final Activity mActivity;
	private final RelativeLayout mRootView;
	private WebView mWebView;
	/**
	 * Not updated by itself: setScreenDimensions() must run again when the display size changes,
	 * e.g. on rotation.
	 */
	private final Rect mScreen = new Rect();
	private final Rect mFrame = new Rect();
	private int mTarget = TARGET_SELF;
	private int mSubWindowSpace = 0;
	private String mCloseActionURL;

	public NBWebViewController(Activity activity, RelativeLayout rootView) {
		mActivity = activity;
		mRootView = rootView;
		setScreenDimensions();
		// Until setFrame() is called, the view covers the whole screen.
		mFrame.set(mScreen);
	}

	public void setScreenDimensions() {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// Does not clip the current frame again; the next setFrame() does.
		mScreen.set(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	public void setTarget(int target) {
		mTarget = target;
	}

	/**
	 * Space in pixels kept free inside the frame on each side, around the page.
	 */
	public void setSubWindowSpace(int space) {
		// When the space is more than half the frame, the page gets size 0, not a negative size.
		mSubWindowSpace = space;
		layout();
	}

	/**
	 * Reaching a URL that starts with this one closes the view instead of loading it.
	 */
	public void setCloseActionURL(String url) {
		mCloseActionURL = url;
	}

	public void setFrame(int x, int y, int width, int height) {
		// For example, on a 1080x1920 screen the frame x 1000, y 100, 200x300 is clipped to
		// 80x300. A frame wholly off screen becomes empty, and the view gets size 0.
		mFrame.set(x, y, x + width, y + height);
		if (!mFrame.intersect(mScreen)) {
			mFrame.setEmpty();
		}
		layout();
	}

	public void openURL(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is made on first use. Later calls only load into it, until close().
				if (mWebView == null) {
					mWebView = new WebView(mActivity);
					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Checked before the target, so the close URL closes the view even
							// with TARGET_EXTERNAL. Only navigation from the page comes here, not
							// the loadUrl of openURL.
							if (mCloseActionURL != null && url.startsWith(mCloseActionURL)) {
								close();
								return true;
							}
							if (mTarget == TARGET_EXTERNAL) {
								mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								return true;
							}
							// False lets the embedded view load the link itself.
							return false;
						}
					});
					mRootView.addView(mWebView);
					// Already on the UI thread, so layout() applies the frame at once, before the
					// first load.
					layout();
				}
				mWebView.loadUrl(url);
			}
		});
	}

	public void close() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mRootView.removeView(mWebView);
					// Removed from the root before destroy(). A later openURL makes a new view.
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}

	public void goForward() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null && mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});
	}

	public void goBack() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
	}

	public void reload() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.reload();
				}
			}
		});
	}

	/**
	 * mFrame and mSubWindowSpace are read when the runnable runs, so the latest values win. For
	 * example, a 400x300 frame with space 10 gives a 380x280 page, 10 pixels in from the frame's
	 * left and top.
	 */
	private void layout() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					int space = mSubWindowSpace;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							Math.max(0, mFrame.width() - 2 * space),
							Math.max(0, mFrame.height() - 2 * space));
					params.leftMargin = mFrame.left + space;
					params.topMargin = mFrame.top + space;
					mWebView.setLayoutParams(params);
				}
			}
		});
	}
}
