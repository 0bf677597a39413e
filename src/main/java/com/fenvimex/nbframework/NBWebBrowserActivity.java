/*
 * Builds its whole layout in code: a vertical LinearLayout with the optional button bar on top and
 * the WebView under it taking the remaining height. Both the bar's Back button and the device back
 * key step through the page history.
 */
package com.fenvimex.nbframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A full-screen browser that NBAndroid.webbrowserOpenURL starts with the extras URL and
 * USE_NAVIGATION_BAR; the bar holds back, forward and close. NBAndroid reports its closing to the
 * engine through onWebBrowserClosed() when the activity's result comes back.
 */
public class NBWebBrowserActivity extends Activity {
	private WebView mWebView;

	public static native void onWebBrowserClosed();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mWebView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());

		if (intent.getBooleanExtra("USE_NAVIGATION_BAR", false)) {
			LinearLayout bar = new LinearLayout(this);
			bar.addView(newButton("Back", new View.OnClickListener() {
				public void onClick(View v) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					}
				}
			}));
			bar.addView(newButton("Forward", new View.OnClickListener() {
				public void onClick(View v) {
					if (mWebView.canGoForward()) {
						mWebView.goForward();
					}
				}
			}));
			bar.addView(newButton("Close", new View.OnClickListener() {
				public void onClick(View v) {
					// Closing here ends the activity, which is how the starter sees the browser
					// close.
					finish();
				}
			}));
			layout.addView(bar);
		}
		// Height 0 with weight 1 gives the WebView all the height the bar leaves, or the whole
		// screen when there is no bar.
		layout.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		mWebView.loadUrl(intent.getStringExtra("URL"));
	}

	private Button newButton(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	public void onBackPressed() {
		// The back key walks the history first; only on the first page does the default handling
		// finish the activity.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
