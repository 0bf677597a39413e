/*
 * Robolectric tests of GameActivity's startup and teardown, its touch forwarding and its
 * install-referrer receivers, each checked through the calls Engine records in order. Each test
 * starts from a cleared Engine and no shared GoogleGameService instance, because both live in
 * static state that outlives an activity. The server URL property is set before the activity is
 * built and cleared at the end, and the test checks that the config reports that URL with api/
 * appended. Index-based checks on Engine.calls() rely on the list being empty at the start of each
 * test.
 */
package com.fenvimex.caesar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.fenvimex.platform.FenvimexPlatform;
import com.google.ads.conversiontracking.InstallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Before
	public void setUp() {
		// Engine keeps its recorded calls and answers in static state, so each test starts from an
		// empty list; the index-based assertions below depend on this.
		Engine.reset();
		GoogleGameService.mInstance = null; // a helper of an earlier test's activity would sign in too
	}

	@Test
	public void startBuildsTheGameAndForwardsLifecycle() {
		System.setProperty("caesar.server.url", "http://127.0.0.1:1234/");
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		// setup() has already run create, start and resume; idling the main looper lets anything
		// the activity posted run before the view tree and the Engine calls are checked.
		shadowOf(getMainLooper()).idle();
		GameActivity activity = controller.get();
		// The first child of the content view is the activity's root, and its children are
		// expected in a fixed order: the GL view, a RelativeLayout, then the movie's video view.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(FenvimexPlatform.getGLView(), root.getChildAt(0));
		assertTrue(root.getChildAt(1) instanceof RelativeLayout);
		assertSame(MovieManager.mVideoView, root.getChildAt(2));
		assertSame(activity, FenvimexPlatform.getActivity());
		assertEquals("http://127.0.0.1:1234/api/", FenvimexPlatform.getConfig().getServerUrl(GameActivity.SERVER_TYPE));
		// No answer is set for GameServiceUsing here, so startup is expected to make no further
		// game-service call after asking it.
		assertEquals(Arrays.asList("GameServiceUsing()"), Engine.calls());

		// a result reaches NBAndroid (the web browser's request code)
		Intent browser = new Intent(Intent.ACTION_VIEW);
		activity.startActivityForResult(browser, 35812);
		shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, null);
		// Index 2 is checked, so exactly one other call is expected between the startup call and
		// the browser-closed notice.
		assertEquals("onWebBrowserClosed()", Engine.calls().get(2));

		// Destroying the activity is expected to clear the static activity and video-view
		// references, so a later activity cannot see this one's.
		controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		assertNull(FenvimexPlatform.getActivity());
		assertNull(MovieManager.mVideoView);
		System.clearProperty("caesar.server.url");
	}

	@Test
	public void touchesReachTheEngineOnTheGlThread() throws Exception {
		// setupActivity returns a resumed activity; the GL view is then read from
		// FenvimexPlatform's static holder rather than found in the view tree.
		Robolectric.setupActivity(GameActivity.class);
		GameSurfaceView view = (GameSurfaceView) FenvimexPlatform.getGLView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		// Pointer index 1 is packed into the action's index bits, so the second pointer (at 30,
		// 40) is the one reported as going down.
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f, 20f, 30f, 40f));
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 11f, 21f, 31f, 41f));
		// POINTER_UP carries no index bits, so pointer 0 counts as lifted; that is why
		// GlueOnTouchEnded(0, 11.0, 21.0) comes before the final up at 32, 42.
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP, 11f, 21f, 31f, 41f));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 32f, 42f, 0));
		// Touches reach the engine on another thread, so the test blocks for up to 5000 ms until
		// the last touch-ended call appears; waitFor matches by prefix, and its result is compared
		// with the full call.
		assertEquals("GlueOnTouchEnded(0, 32.0, 42.0)", Engine.waitFor("GlueOnTouchEnded(0, 32", 5000));
		// pointer-down and pointer-up report the changed pointer once
		assertEquals(Arrays.asList("GlueOnTouchBegan(0, 10.0, 20.0)", "GlueOnTouchBegan(1, 30.0, 40.0)",
				"GlueOnTouchMoved(0, 11.0, 21.0)", "GlueOnTouchMoved(1, 31.0, 41.0)",
				"GlueOnTouchEnded(0, 11.0, 21.0)", "GlueOnTouchEnded(0, 32.0, 42.0)"), Engine.calls().subList(1, 7));
		// Index 0 holds the startup's GameServiceUsing() call, so indices 1 to 6 are the six touch
		// calls, and each must have been recorded on a thread whose name starts with GLThread.
		for (String thread : Engine.threads().subList(1, 7)) {
			assertTrue(thread, thread.startsWith("GLThread"));
		}
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1 at the given coordinates; both down time and
	 * event time are t, the x and y precision are 1 and the remaining fields are 0.
	 */
	private static MotionEvent touch(long t, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
		}
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	@Test
	public void installReferrerReachesTheEnabledReceivers() {
		// Only AdjustUsing answers true, so the Adjust receiver is expected to keep the referrer
		// and the conversion-tracking receiver is not.
		Engine.setAnswer("AdjustUsing", true);
		Context context = RuntimeEnvironment.getApplication();
		// The broadcast is limited to the app's own package, so only the receivers the app
		// declares get it.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(context.getPackageName()).putExtra("referrer", "utm_source=start"));
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("AdjustUsing()", "AdWordsUsing()"), Engine.calls());
		assertTrue(AdjustReferrerReceiver.getReferrers().contains("utm_source=start"));
		assertTrue(!InstallReceiver.getReferrers().contains("utm_source=start"));
		// Whatever the receivers decide, the referrer is also expected to be stored in
		// BaseRefreceiver's preferences under its key.
		assertEquals("utm_source=start", context.getSharedPreferences(BaseRefreceiver.PREF_NAME,
				Context.MODE_PRIVATE).getString(BaseRefreceiver.KEY_REFERRER, null));
	}
}
