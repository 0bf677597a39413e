package com.fenvimex.caesar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenvimex.nbframework.NBAndroid;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.FenvimexPlatformListenerNative;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.gcm.GcmManager;

/**
 * The activity the launcher starts: the GL view with the engine's renderer, the root views of the
 * engine's services, the movie player, Google Play games and the platform. It forwards its
 * lifecycle and activity results to them.
 *
 * The platform's settings are system properties, so that a run can point it at its own server:
 * caesar.server.url (the base URL, to which "api/", "faq/" and "common/" are appended),
 * caesar.debug and caesar.gcm.sender (push stays off without it).
 */
public class GameActivity extends Activity {
	/**
	 * The app id that NPConfig is built with.
	 */
	public static final String APP_ID = "caesar";
	/**
	 * The key the server URLs are kept under; FenvimexPlatform.connect() must be given the same
	 * value to find them.
	 */
	public static final int SERVER_TYPE = 0;

	static {
		// The static block runs when the class is first used, so the library is loaded before
		// onCreate and before any native call of this app.
		System.loadLibrary("game");
	}

	private GameSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The GL view fills the root; the RelativeLayout over it holds NBAndroid's web views, and
		// MovieManager adds its video view on top.
		FrameLayout rootView = new FrameLayout(this);
		// setRenderer must come before the view is resumed or paused, and may be called only once
		// per view.
		mGLView = new GameSurfaceView(this);
		mGLView.setRenderer(new GameRenderer());
		rootView.addView(mGLView);
		RelativeLayout nbRootView = new RelativeLayout(this);
		rootView.addView(nbRootView);
		setContentView(rootView);

		NBAndroid.initialize(this);
		NBAndroid.setRootView(nbRootView);
		MovieManager.initalize(this, rootView, mGLView);
		MovieManager.setup();
		GoogleGameService.sharedInstance().onCreate(this);
		FenvimexPlatform.initialize(this, buildConfig(), new FenvimexPlatformListenerNative(), mGLView);
	}

	private NPConfig buildConfig() {
		// Without the property it uses a server on the device itself at port 8080. The URL must
		// end with a slash, since the paths are appended to it.
		String url = System.getProperty("caesar.server.url", "http://127.0.0.1:8080/");
		NPConfig config = new NPConfig(APP_ID);
		// True only when the property is the text "true", in any case.
		config.setDebug(Boolean.getBoolean("caesar.debug"));
		config.setServerUrls(SERVER_TYPE, url + "api/", url + "faq/", url + "common/");
		// Null when the property is unset, which leaves push off.
		config.setGcmSenderId(System.getProperty("caesar.gcm.sender"));
		ApplicationInfo info = getApplicationInfo();
		// info.icon is 0 when the manifest gives no icon. The system's default icon then keeps the
		// notification's small icon set.
		config.setNotification(info.icon != 0 ? info.icon : android.R.drawable.sym_def_app_icon, 0,
				String.valueOf(info.loadLabel(getPackageManager())), GameActivity.class.getName());
		return config;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleGameService.sharedInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		if (MovieManager.isPlaying) {
			MovieManager.resume();
		}
	}

	@Override
	protected void onPause() {
		// Paused in the reverse order of onResume: first the GL thread, then the movie.
		mGLView.onPause();
		if (MovieManager.isPlaying) {
			MovieManager.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		GoogleGameService.sharedInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MovieManager.cleanup();
		// NPConnection registers push on the application context after connect
		GcmManager.onDestroy(getApplicationContext());
		FenvimexPlatform.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GoogleGameService takes every result, but has its helper only when the engine uses it.
		if (GoogleGameService.GameServiceUsing()) {
			GoogleGameService.sharedInstance().onActivityResult(requestCode, resultCode, data);
		}
		// NBAndroid sees every result first. The platform gets only the results NBAndroid does not
		// take.
		if (!NBAndroid.onActivityResult(requestCode, resultCode, data)) {
			FenvimexPlatform.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Whether Refreceiver hands the install referrer to the Adjust tracker.
	 */
	public static native boolean AdjustUsing();

	/**
	 * Whether Refreceiver hands the install referrer to AdWords conversion tracking.
	 */
	public static native boolean AdWordsUsing();
}
