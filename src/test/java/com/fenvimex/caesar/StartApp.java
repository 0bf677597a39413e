/*
 * Runs the app from start to end under Robolectric and prints a line for each step, so a person
 * can follow the engine's calls in the output. Each step is driven from the test thread and then
 * waits with waitFor for the engine call that marks its end, idling the main looper between tries.
 * The platform server's URL reaches the activity through the caesar.server.url property, and the
 * billing service is registered for binding before launch so that in-app billing setup can connect
 * to it. A games account and one unlocked achievement are set up first, so the launch signs in
 * without a screen.
 */
package com.fenvimex.caesar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.vending.billing.StandInBillingService;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.iap.IapManagerNative;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stub.engine.Engine;
import stub.server.PlatformServer;

/**
 * Starts the app (not a test: run it with mvn -o -q test -Dtest=StartApp): the host launches
 * GameActivity against the platform server stand-in, and the engine stand-in prints each call it
 * gets ("engine: ...") while a player connects, signs in to games, sets up in-app billing against
 * the billing stand-in (installed as the device's store), touches, watches the opening movie and
 * leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static void step(String text) {
		System.out.println("start: " + text);
	}

	private static void waitFor(String call) throws InterruptedException {
		// Polls up to 100 times with a 100 ms wait each, about ten seconds in all, and idles the
		// main looper between tries so posted work can produce the call; if the call never comes
		// it returns quietly and the next step goes on.
		for (int i = 0; i < 100 && Engine.waitFor(call, 100) == null; i++) {
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		PlatformServer server = new PlatformServer(0);
		// The property must be set before the activity is built so that its config picks up this
		// server.
		System.setProperty("caesar.server.url", server.getUrl());
		Engine.setAnswer("GameServiceUsing", true);
		Engine.setAnswer("AdjustUsing", true);
		GamesClient.setAccount("player@example.com");
		GamesClient.addAchievement("first_battle", Achievement.STATE_UNLOCKED);

		step("install the billing stand-in as the device's store");
		Application application = RuntimeEnvironment.getApplication();
		// A bind to this component name is answered with the given service object; it is
		// registered before launch so billing setup can bind to it.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "StandInBillingService"),
				new StandInBillingService(application));

		step("launch GameActivity, platform server " + server.getUrl());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		waitFor("GameServiceLoginSuccess");

		step("connect to the platform");
		FenvimexPlatform.connect(GameActivity.SERVER_TYPE);
		waitFor("onConnect");

		step("set up in-app billing");
		IapManagerNative.setup();
		waitFor("onSetupCompleted");

		step("touch the screen");
		long t = SystemClock.uptimeMillis();
		FenvimexPlatform.getGLView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
		FenvimexPlatform.getGLView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120f, 210f, 0));
		waitFor("GlueOnTouchEnded");

		step("play movies/opening.mp4");
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		MovieManager.play("movies/opening.mp4");
		// The surface is created by hand because playback waits for it; the next 1000 ms of looper
		// time then plays the whole movie.
		for (SurfaceHolder.Callback callback : shadowOf(MovieManager.mVideoView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(MovieManager.mVideoView.getHolder());
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));

		step("install referrer broadcast");
		Context context = controller.get();
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(context.getPackageName()).putExtra("referrer", "utm_source=start"));
		shadowOf(getMainLooper()).idle();

		step("leave the app");
		controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		// The server is stopped only after the activity has been destroyed and the looper idled.
		server.stop();
	}
}
