/*
 * Robolectric tests of GoogleGameService, which passes the engine's game-service requests to the
 * games client and reports the results back as Engine calls. Each test starts from a reset games
 * client that holds one unlocked and one revealed achievement, with GameServiceUsing answered true
 * and a freshly set-up GameActivity whose start tries a quiet sign-in. The screen and answer
 * helpers bracket every screen the service opens: while a screen is up the service must report
 * itself as processing, and once its result comes back through the activity it must not. Calling
 * onStop and then onStart stands in for the next app start, and the signed-in account in the games
 * client carries over.
 */
package com.fenvimex.caesar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesManagementServer;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameServiceTest {
	private GameActivity mActivity;
	private GoogleGameService mService;

	@Before
	public void setUp() {
		Engine.reset();
		GoogleGameService.mInstance = null; // a helper of an earlier test's activity would sign in too
		GamesClient.reset();
		// Only "first" starts unlocked and "second" is merely revealed, so sign-in is expected to
		// load just "first" until a test unlocks "second".
		GamesClient.addAchievement("first", Achievement.STATE_UNLOCKED);
		GamesClient.addAchievement("second", Achievement.STATE_REVEALED);
		Engine.setAnswer("GameServiceUsing", true);
		mActivity = Robolectric.setupActivity(GameActivity.class);
		shadowOf(getMainLooper()).idle();
		mService = GoogleGameService.sharedInstance();
	}

	/** Opens the screen by request and returns its intent, the service processing meanwhile. */
	private Intent screen(Runnable request, int requestCode) {
		request.run();
		// Idling lets any work the request posted to the main thread run before the started screen
		// is read.
		shadowOf(getMainLooper()).idle();
		assertTrue(mService.GooglePlayServiceIsProcessing());
		// getNextStartedActivityForResult consumes the screen it returns, so each use of this
		// helper checks the next screen opened.
		ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private void answer(Intent intent, int resultCode) {
		// Delivers the result as the activity's onActivityResult would receive it; after idling,
		// the service must no longer be processing.
		shadowOf(mActivity).receiveResult(intent, resultCode, null);
		shadowOf(getMainLooper()).idle();
		assertFalse(mService.GooglePlayServiceIsProcessing());
	}

	private final Runnable mSignIn = new Runnable() {
		public void run() {
			mService.GooglePlayServiceSignIn();
		}
	};

	@Test
	public void signInAchievementsLeaderboardsAndSignOut() {
		// the quiet sign-in at start finds no account
		assertEquals(Arrays.asList("GameServiceUsing()", "GameServiceDebug()", "GameServiceLoginFailure()"), Engine.calls());
		// No account is set yet, so an explicit sign-in opens the resolve screen under
		// GameHelper.RC_RESOLVE.
		Intent signIn = screen(mSignIn, GameHelper.RC_RESOLVE);
		assertEquals(GamesClient.ACTION_SIGN_IN, signIn.getAction());
		// The account is set before the OK result arrives, so the result finds an account and
		// sign-in completes; clearing Engine leaves only the calls that the result causes.
		GamesClient.setAccount("player@example.com");
		Engine.clear();
		answer(signIn, Activity.RESULT_OK);
		assertTrue(mService.GooglePlayServiceIsSignedIn());
		// Completing sign-in clears the engine's achievements, loads each unlocked one (only
		// "first" at this point) and then reports success.
		assertEquals(Arrays.asList("GameServiceUsing()", "GameServiceClearAchievements()",
				"GameServiceLoadAchievement(\"first\")", "GameServiceLoginSuccess()"), Engine.calls());

		// Unlocking while signed in changes the achievement's state in the games client; the later
		// quiet sign-in shows this by loading "second" too.
		mService.GooglePlayServiceUnlockAchievement("second");
		mService.GooglePlayServiceSubmitScore("board", 120);
		assertEquals(Long.valueOf(120), GamesClient.getScore("board"));
		// Both the achievements screen and the leaderboards screen are expected under request code
		// 9002, and each must end processing once answered.
		answer(screen(new Runnable() {
			public void run() {
				mService.GooglePlayServiceShowAchievements();
			}
		}, 9002), Activity.RESULT_OK);
		Intent board = screen(new Runnable() {
			public void run() {
				mService.GooglePlayServiceShowLeaderboards();
			}
		}, 9002);
		assertEquals(GamesClient.ACTION_SHOW_LEADERBOARDS, board.getAction());
		answer(board, Activity.RESULT_OK);

		// the next start signs in quietly and loads the unlocked achievement too
		Engine.clear();
		// The account is still set, so this start signs in without opening a screen.
		mService.onStop();
		mService.onStart();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("GameServiceClearAchievements()", "GameServiceLoadAchievement(\"first\")",
				"GameServiceLoadAchievement(\"second\")", "GameServiceLoginSuccess()"), Engine.calls());

		mService.GooglePlayServiceSignOut();
		shadowOf(getMainLooper()).idle();
		assertFalse(mService.GooglePlayServiceIsSignedIn());
		assertNull(GamesClient.getAccount());
	}

	@Test
	public void screensWithoutTheServiceOpenNothing() throws Exception {
		// Replaces the activity from setUp with one whose GameServiceUsing answer is false.
		GoogleGameService.mInstance = null;
		Engine.setAnswer("GameServiceUsing", false);
		mActivity = Robolectric.setupActivity(GameActivity.class);
		mService = GoogleGameService.sharedInstance();
		Thread engine = new Thread(new Runnable() { // the engine calls from its own thread
			public void run() {
				mService.GooglePlayServiceSignIn();
				mService.GooglePlayServiceShowAchievements();
				mService.GooglePlayServiceShowLeaderboards();
				mService.GooglePlayServiceSignOut();
			}
		});
		// The test joins the request thread and then idles, so any main-thread work the requests
		// posted has run before the checks: no screen opened and the service is not processing.
		engine.start();
		engine.join();
		shadowOf(getMainLooper()).idle();
		assertFalse(mService.GooglePlayServiceIsProcessing());
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
	}

	/** Waits for the reset's AsyncTask, then lets what it posted run. */
	private void awaitBackground() throws Exception {
		// An empty task queued on AsyncTask's serial executor can only finish after the tasks
		// queued before it, so waiting on it shows that the reset's background work is done; the
		// 5-second limit keeps a hang from blocking the run.
		FutureTask<Void> after = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(5, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void resetAchievementsThroughTheGamesWebApi() throws Exception {
		// With an account set, the onStop and onStart pair signs in quietly, with no screen,
		// before "second" is unlocked.
		GamesClient.setAccount("player@example.com");
		mService.onStop();
		mService.onStart();
		shadowOf(getMainLooper()).idle();
		mService.GooglePlayServiceUnlockAchievement("second");
		// The management server takes the helper's scopes, and the caesar.games.url property
		// points the reset at it; the finally block clears the property and stops the server even
		// if an assertion fails.
		GamesManagementServer api = new GamesManagementServer(mService.mHelper.getScopes());
		System.setProperty("caesar.games.url", api.getUrl());
		try {
			mService.GooglePlayServiceResetAchievements();
			shadowOf(getMainLooper()).idle();
			awaitBackground();
			// The expected text is the toast the service shows once the reset request has been
			// answered.
			assertEquals("実績を全削除しました", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("caesar.games.url");
			api.stop();
		}
		// the next sign-in loads no unlocked achievement
		Engine.clear();
		mService.onStop();
		mService.onStart();
		shadowOf(getMainLooper()).idle();
		// After the reset neither achievement is loaded, so only the clear call and the success
		// call remain.
		assertEquals(Arrays.asList("GameServiceClearAchievements()", "GameServiceLoginSuccess()"), Engine.calls());
	}

	@Test
	public void signedOutFailsQuietly() throws Exception {
		// cancelling the sign-in screen
		Intent signIn = screen(mSignIn, GameHelper.RC_RESOLVE);
		Engine.clear();
		// Engine was cleared after the screen opened, so only the calls caused by the cancelled
		// result are listed.
		answer(signIn, Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList("GameServiceUsing()", "GameServiceLoginFailure()"), Engine.calls());
		assertFalse(mService.GooglePlayServiceIsSignedIn());

		// unlock and score are dropped; reset gets no token without an account, so no request
		mService.GooglePlayServiceUnlockAchievement("second");
		mService.GooglePlayServiceSubmitScore("board", 5);
		// While signed out the score never reaches the games client, so its stored value stays
		// null.
		assertNull(GamesClient.getScore("board"));
		mService.GooglePlayServiceResetAchievements();
		shadowOf(getMainLooper()).idle();
		awaitBackground();
		// awaitBackground has already let the reset's task, and anything it posted, run, so a
		// missing toast means none was made, not one still pending.
		assertNull(ShadowToast.getLatestToast());
	}
}
