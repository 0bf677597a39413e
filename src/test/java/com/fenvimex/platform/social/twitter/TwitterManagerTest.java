/*
 * Tests the Twitter social manager through SocialManagerInterface against TwitterStandIn, which
 * holds the account, friends, posted statuses, direct messages and failures queued for the next
 * request. initialize can install the app and passes a key and secret. login answers the
 * authorization screen through the platform's onActivityResult. engine scans every call Engine has
 * recorded for the last one with a given prefix and does not poll, so each step idles the main
 * looper once and relies on that pass to finish the work. The last test calls the direct message
 * and statuses-media services directly, with a callback that stores what they return.
 */
package com.fenvimex.platform.social.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.SocialManagerInterface;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterStandIn;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class TwitterManagerTest {
	private static final int TW = SocialManager.SnsType.TYPE_TWITTER.ordinal();
	private Activity activity;

	@Before
	public void setUp() {
		System.loadLibrary("game");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FenvimexPlatform.initialize(activity, null, null);
		// Resets to account id 1001 with screen name player and display name Player; login and
		// user info report the screen name as the name.
		TwitterStandIn.reset(1001, "player", "Player");
		Engine.reset();
	}

	/** Installs the Twitter app when asked, then hands the engine's keys (ConfigKey ordinals 2, 3). */
	private void initialize(boolean installed, String key, String secret) {
		if (installed) {
			PackageInfo app = new PackageInfo();
			app.packageName = TwitterStandIn.APP_PACKAGE;
			shadowOf(activity.getPackageManager()).installPackage(app);
		}
		HashMap<Integer, String> keys = new HashMap<Integer, String>();
		// A null key leaves both entries out, and no Twitter manager is built.
		if (key != null) {
			keys.put(2, key);
			keys.put(3, secret);
		}
		SocialManagerInterface.initialize(keys);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last call the engine got whose name starts with prefix. */
	private static String engine(String prefix) {
		String found = null;
		for (String call : Engine.calls()) {
			// Keeps overwriting, so the last matching call wins; returns null when none matches.
			found = call.startsWith(prefix) ? call : found;
		}
		return found;
	}

	/** Starts a login and answers the authorization request with resultCode (and the app's data). */
	private void login(int resultCode) {
		SocialManagerInterface.login(TW);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The request must target the app's package, so login goes through the installed app.
		assertEquals(TwitterStandIn.APP_PACKAGE, request.intent.getPackage());
		// Only an OK result carries the authorization data that TwitterStandIn builds from the
		// request; a canceled result passes null.
		Intent data = resultCode == Activity.RESULT_OK ? TwitterStandIn.authorize(request.intent) : null;
		FenvimexPlatform.onActivityResult(request.requestCode, resultCode, data);
		idle();
	}

	private void loggedIn() {
		initialize(true, "key", "secret");
		login(Activity.RESULT_OK);
		// Drops the login callback so tests inspect only their own calls.
		Engine.clear();
	}

	@Test
	public void initializeBuildsManagerOnlyWhenKeyGiven() {
		initialize(true, null, null);
		assertNull(SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_TWITTER));
		SocialManagerInterface.login(TW);
		idle();
		// With no manager, the failure callback names null in place of the manager.
		assertEquals("onLoginCompleted(null, RESULT_FAILURE, null)", engine("onLoginCompleted"));

		initialize(true, "key", "secret");
		assertTrue(SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_TWITTER)
				instanceof TwitterManager);
		assertFalse(SocialManagerInterface.isLoggedIn(TW));
	}

	@Test
	public void loginReportsTheUser() {
		initialize(true, "key", "secret");
		login(Activity.RESULT_OK);
		assertTrue(engine("onLoginCompleted").endsWith(
				"RESULT_SUCCESS, UserInfo{userId=\"1001\", name=\"player\"})"));
		assertTrue(SocialManagerInterface.isLoggedIn(TW));
	}

	@Test
	public void loginCanceledOrRefusedFails() {
		initialize(true, "key", "secret");
		login(Activity.RESULT_CANCELED);
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_FAILURE, null)"));
		// Queues one failure for the authorize step, so even an OK result reports RESULT_FAILURE.
		TwitterStandIn.failNext(TwitterStandIn.AUTHORIZE);
		Engine.clear();
		login(Activity.RESULT_OK);
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_FAILURE, null)"));
		assertFalse(SocialManagerInterface.isLoggedIn(TW));
	}

	@Test
	public void loginWithoutAppOpensStoreOrWithoutSecretFails() {
		// Without the app, login opens a store page for the Twitter package and reports
		// RESULT_CANCELED; the amazon store type then switches the link's scheme.
		initialize(false, "key", "secret");
		SocialManagerInterface.login(TW);
		idle();
		assertEquals("market://details?id=com.twitter.android",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_CANCELED, null)"));

		NPConfig config = new NPConfig("app");
		config.setStoreType(NPConst.StoreType.amazon);
		FenvimexPlatform.initialize(activity, config, null);
		SocialManagerInterface.login(TW);
		idle();
		assertEquals("amzn://apps/android?p=com.twitter.android",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// With the app present but no secret, login fails without starting any screen.
		initialize(true, "key", null);
		Engine.clear();
		SocialManagerInterface.login(TW);
		idle();
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_FAILURE, null)"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoutEndsTheSession() {
		loggedIn();
		SocialManagerInterface.logout(TW);
		idle();
		assertTrue(engine("onLogoutCompleted").endsWith("RESULT_SUCCESS)"));
		assertFalse(SocialManagerInterface.isLoggedIn(TW));
		SocialManagerInterface.requestUserInfo(TW);
		idle();
		// After logout, user info reports RESULT_FAILURE.
		assertTrue(engine("onUserInfoCompleted").contains(", RESULT_FAILURE, "));
	}

	@Test
	public void accessTokenIsTheSessionsAsJson() {
		loggedIn();
		String token = SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_TWITTER)
				.getAccessToken().toJsonString();
		// The token is the user id 1001, a dash, and a 36-character string of hex digits and
		// dashes; the secret is another such string.
		assertTrue(token, token.matches(
				"\\{\"twitterToken\":\"1001-[-0-9a-f]{36}\",\"twitterTokenSecret\":\"[-0-9a-f]{36}\"\\}"));
	}

	@Test
	public void userInfoComesFromTheSession() {
		loggedIn();
		SocialManagerInterface.requestUserInfo(TW);
		idle();
		assertTrue(engine("onUserInfoCompleted").endsWith(
				"RESULT_SUCCESS, UserInfo{userId=\"1001\", name=\"player\"})"));
	}

	@Test
	public void friendListPagesWithTheNextCursor() {
		initialize(true, "key", "secret");
		// The first request passes cursor -1, and the next passes the returned 20; before login
		// the request fails.
		SocialManagerInterface.requestFriendList(TW, -1);
		idle();
		assertTrue(engine("onFriendListCompleted").endsWith("RESULT_FAILURE, 0, null)"));
		loggedIn();
		for (int i = 1; i <= 25; i++) {
			TwitterStandIn.addFriend(i, "f" + i, "Friend " + i);
		}
		SocialManagerInterface.requestFriendList(TW, -1);
		idle();
		String page = engine("onFriendListCompleted");
		// A friend's id is the screen name and the name is the display name, unlike the user's own
		// info.
		assertTrue(page.contains("RESULT_SUCCESS, 20, [UserInfo{userId=\"f1\", name=\"Friend 1\"}, "));
		assertTrue(page.endsWith("UserInfo{userId=\"f20\", name=\"Friend 20\"}])"));
		// Passing back 20 gets friends 21 to 25 and a cursor of 0.
		SocialManagerInterface.requestFriendList(TW, 20);
		idle();
		page = engine("onFriendListCompleted");
		assertTrue(page.contains("RESULT_SUCCESS, 0, [UserInfo{userId=\"f21\""));
		assertTrue(page.endsWith("UserInfo{userId=\"f25\", name=\"Friend 25\"}])"));
	}

	@Test
	public void publishFeedPostsTheMessage() {
		loggedIn();
		// Both posts queued before a single idle land in order; only the last callback is checked.
		SocialManagerInterface.publishFeed(TW, "with link", "name", "http://link", "pic", "cap", "desc");
		SocialManagerInterface.publishFeed(TW, "text only");
		idle();
		List<TwitterStandIn.Post> posts = TwitterStandIn.statuses();
		assertEquals(2, posts.size());
		assertEquals("with link", posts.get(0).text);
		assertEquals("text only", posts.get(1).text);
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_SUCCESS)"));

		// A failure queued on the status update path makes the next post report RESULT_FAILURE and
		// add nothing.
		TwitterStandIn.failNext("/1.1/statuses/update.json");
		SocialManagerInterface.publishFeed(TW, "refused");
		idle();
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_FAILURE)"));
		assertEquals(2, TwitterStandIn.statuses().size());
	}

	@Test
	public void publishFeedImageUploadsThePicture() throws Exception {
		loggedIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SocialManager.setPublishImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		SocialManagerInterface.publishFeedImage(TW, "with image");
		idle();
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_SUCCESS)"));
		TwitterStandIn.Post post = TwitterStandIn.statuses().get(0);
		assertEquals("with image", post.text);
		// The image is written to Pictures/image.png on the mounted storage, and its bytes are
		// what the upload sent.
		File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/image.png");
		assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), post.media.get(0)));

		// A refused media upload reports RESULT_FAILURE and posts no status, so only the first
		// status remains.
		TwitterStandIn.failNext("/1.1/media/upload.json");
		SocialManagerInterface.publishFeedImage(TW, "upload refused");
		idle();
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_FAILURE)"));
		assertEquals(1, TwitterStandIn.statuses().size());
		SocialManager.clearPublishImage();
	}

	@Test
	public void directMessagesGoInTurnUntilTheFirstFailure() {
		loggedIn();
		TwitterStandIn.addFriend(5, "ann", "Ann");
		TwitterStandIn.addFriend(6, "bob", "Bob");
		// Both recipients get the message, and RESULT_SUCCESS is reported once.
		SocialManagerInterface.sendDirectMessage(TW, "hello", Arrays.asList("ann", "bob"));
		idle();
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_SUCCESS)"));
		// Messages go in list order and stop at the first failure: bob gets one, nobody fails, and
		// ann is never reached, so three messages exist in total.
		SocialManagerInterface.sendDirectMessage(TW, "again", Arrays.asList("bob", "nobody", "ann"));
		idle();
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_FAILURE)"));
		List<TwitterStandIn.Post> sent = TwitterStandIn.messages();
		assertEquals(3, sent.size());
		assertEquals("ann hello|bob hello|bob again", sent.get(0).to + " " + sent.get(0).text + "|"
				+ sent.get(1).to + " " + sent.get(1).text + "|" + sent.get(2).to + " " + sent.get(2).text);

		// The dialog form reports RESULT_NOT_IMPLEMENTED.
		SocialManagerInterface.sendDirectMessage(TW, "dialog", "name", "link", "pic", "cap", "desc");
		idle();
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_NOT_IMPLEMENTED)"));
	}

	/** Keeps the data a request answered in got[0]. */
	private static <T> Callback<T> keep(final Object[] got) {
		// Success stores the data and failure stores the exception, so the type of got[0] shows
		// which one happened.
		return new Callback<T>() {
			@Override
			public void success(Result<T> result) {
				got[0] = result.data;
			}

			@Override
			public void failure(TwitterException exception) {
				got[0] = exception;
			}
		};
	}

	@Test
	public void servicesSendByUserIdAndShowThePin() {
		loggedIn();
		TwitterStandIn.addFriend(5, "ann", "Ann");
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		Object[] got = new Object[1];
		// Sends to numeric user id 5, and the answer names the recipient by screen name; got[0] is
		// read with no looper pass, so the callback has already run when send returns.
		new TwitterApiClientDirectMessage(session).getDirectMessageService().send(5L, "hi", TwitterManagerTest.<DirectMessage>keep(got));
		assertEquals("ann", ((DirectMessage) got[0]).recipient_screen_name);
		new TwitterApiClientStatusesMedia(session).getStatusesMediaService()
				.update("here", null, false, 35.5, 139.25, null, true, false, null, TwitterManagerTest.<Tweet>keep(got));
		assertArrayEquals(new double[] { 35.5, 139.25 }, TwitterStandIn.statuses().get(0).pin, 0);
	}
}
