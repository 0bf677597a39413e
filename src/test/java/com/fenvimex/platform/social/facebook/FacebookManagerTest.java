/*
 * Exercises the Facebook social manager through SocialManagerInterface, with StubAccount scripting
 * the account's answers, user name, friends, posts and messages. setUp resets Engine and
 * StubAccount, builds an activity, initializes the platform, then configures the manager with an
 * app id under key 0 and a login behavior under key 1. tearDown shuts the platform down and clears
 * the shared publish image. Screens the manager starts for a result are read from the shadow
 * activity and answered by passing a result code to the platform's onActivityResult. engine then
 * idles the main looper until the matching callback text appears.
 */
package com.fenvimex.platform.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.StubAccount;
import com.facebook.widget.FacebookDialog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.SocialManagerInterface;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	private static final int FB = SocialManager.SnsType.TYPE_FACEBOOK.ordinal();
	/**
	 * Expected user text, matched literally with endsWith rather than as a regex.
	 */
	private static final String ME = "UserInfo{userId=\"100001\", name=\"Stand-in User\"}";
	private Activity activity;

	@Before
	public void setUp() {
		System.loadLibrary("game");
		Engine.reset();
		StubAccount.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FenvimexPlatform.initialize(activity, null, null);
		initialize("SSO");
	}

	@After
	public void tearDown() {
		FenvimexPlatform.shutdown();
		SocialManager.clearPublishImage();
	}

	private void initialize(String behavior) {
		HashMap<Integer, String> keys = new HashMap<Integer, String>();
		// Key 0 becomes the authorize screen's applicationId and key 1 selects the login behavior,
		// as initializeFromEngineKeys checks.
		keys.put(0, "4242");
		// A null behavior leaves key 1 out, and login then asks for SUPPRESS_SSO.
		if (behavior != null) {
			keys.put(1, behavior);
		}
		SocialManagerInterface.initialize(keys);
	}

	/** Runs the main looper until the engine has received a call starting with prefix. */
	private static String engine(String prefix) throws InterruptedException {
		// Up to 300 rounds of idling plus a 10 ms wait; on timeout it returns null, and since most
		// callers dereference the result, a timeout shows up as a NullPointerException.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String call = Engine.waitFor(prefix, 10);
			if (call != null) {
				// Clearing after a hit stops the next lookup from matching the same call.
				Engine.clear();
				return call;
			}
		}
		return null;
	}

	/** The screen the stand-in started for a result; answers it as the host does. */
	private Intent answerScreen(int requestCode, int resultCode) {
		// Idles first so that a screen start posted to the main looper has already happened.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The data intent is always null here, so the outcome rests on resultCode and
		// StubAccount.answer.
		FenvimexPlatform.onActivityResult(requestCode, resultCode, null);
		return intent;
	}

	private void login() throws InterruptedException {
		SocialManagerInterface.login(FB);
		answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_SUCCESS, " + ME + ")"));
	}

	@Test
	public void initializeFromEngineKeys() {
		SocialManagerInterface.login(FB);
		Intent screen = answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED);
		assertEquals("4242", screen.getStringExtra("applicationId"));
		// Behavior "SSO" is sent as SSO_WITH_FALLBACK.
		assertEquals("SSO_WITH_FALLBACK", screen.getStringExtra("loginBehavior"));

		initialize(null);
		SocialManagerInterface.login(FB);
		screen = answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED);
		assertEquals("SUPPRESS_SSO", screen.getStringExtra("loginBehavior"));

		// With no app id key at all, login starts no screen and the user stays logged out.
		SocialManagerInterface.initialize(new HashMap<Integer, String>());
		SocialManagerInterface.login(FB);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(SocialManagerInterface.isLoggedIn(FB));
	}

	@Test
	public void loginLogoutAndLoggedInState() throws InterruptedException {
		assertFalse(SocialManagerInterface.isLoggedIn(FB));
		login();
		assertTrue(SocialManagerInterface.isLoggedIn(FB));
		// A second login answers from the open session, without a login screen.
		SocialManagerInterface.login(FB);
		assertTrue(engine("onLoginCompleted").contains("RESULT_SUCCESS"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		SocialManagerInterface.logout(FB);
		assertTrue(engine("onLogoutCompleted").endsWith("RESULT_SUCCESS)"));
		assertFalse(SocialManagerInterface.isLoggedIn(FB));
		// The token was cleared with the session.
		SocialManagerInterface.requestUserInfo(FB);
		assertTrue(engine("onUserInfoCompleted").contains("RESULT_FAILURE"));
	}

	@Test
	public void loginCanceledOrFailed() throws InterruptedException {
		// Three ways login can end without a session: the account cancels after an OK screen, the
		// screen itself is canceled, or the account fails; the first two report RESULT_CANCELED
		// and the last RESULT_FAILURE.
		StubAccount.answer = StubAccount.Answer.CANCEL;
		SocialManagerInterface.login(FB);
		answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_CANCELED, null)"));

		StubAccount.answer = StubAccount.Answer.SUCCESS;
		SocialManagerInterface.login(FB);
		answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED);
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_CANCELED, null)"));

		StubAccount.answer = StubAccount.Answer.FAILURE;
		SocialManagerInterface.login(FB);
		answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
		assertTrue(engine("onLoginCompleted").endsWith("RESULT_FAILURE, null)"));
		assertFalse(SocialManagerInterface.isLoggedIn(FB));
	}

	@Test
	public void accessTokenJson() throws InterruptedException {
		// Built directly rather than through the interface; before login it has no token.
		FacebookManager manager = new FacebookManager("77", activity);
		assertNull(manager.getAccessToken());
		manager.login();
		answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
		// The JSON holds only the active session's token.
		assertEquals("{\"facebookAccessToken\":\"" + Session.getActiveSession().getAccessToken() + "\"}",
				manager.getAccessToken().toJsonString());
	}

	@Test
	public void requestUserInfo() throws InterruptedException {
		login();
		// Renaming after login shows that user info is fetched again rather than reused from the
		// login result.
		StubAccount.userName = "Renamed";
		SocialManagerInterface.requestUserInfo(FB);
		assertTrue(engine("onUserInfoCompleted").endsWith(
				"RESULT_SUCCESS, UserInfo{userId=\"100001\", name=\"Renamed\"})"));
	}

	@Test
	public void requestFriendList() throws InterruptedException {
		// Before login, the friend list fails with cursor 0 and a null list.
		SocialManagerInterface.requestFriendList(FB, 0);
		assertTrue(engine("onFriendListCompleted").endsWith("RESULT_FAILURE, 0, null)"));

		login();
		StubAccount.friends.put("7", "Ann");
		StubAccount.friends.put("9", "Bob");
		SocialManagerInterface.requestFriendList(FB, 0);
		// Both friends come back on one page, and the next cursor is 0.
		assertTrue(engine("onFriendListCompleted").endsWith("RESULT_SUCCESS, 0, "
				+ "[UserInfo{userId=\"7\", name=\"Ann\"}, UserInfo{userId=\"9\", name=\"Bob\"}])"));
	}

	@Test
	public void publishFeedWithLinkAndTextOnly() throws InterruptedException {
		login();
		SocialManagerInterface.publishFeed(FB, "msg", "Caesar", "http://example.com/play",
				"http://example.com/icon.png", "caption", "description");
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_SUCCESS)"));
		// The link form puts name, link, picture, caption and description into the posted bundle.
		Bundle post = StubAccount.posts.get(0);
		assertEquals("Caesar", post.getString("name"));
		assertEquals("http://example.com/play", post.getString("link"));
		assertEquals("http://example.com/icon.png", post.getString("picture"));
		assertEquals("caption", post.getString("caption"));
		assertEquals("description", post.getString("description"));

		SocialManagerInterface.publishFeed(FB, "text only");
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_SUCCESS)"));
		assertEquals(2, StubAccount.posts.size());

		// Canceled and failed posts report their results but add nothing, so the count stays at 2.
		StubAccount.answer = StubAccount.Answer.CANCEL;
		SocialManagerInterface.publishFeed(FB, "text only");
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_CANCELED)"));
		StubAccount.answer = StubAccount.Answer.FAILURE;
		SocialManagerInterface.publishFeed(FB, "text only");
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_FAILURE)"));
		assertEquals(2, StubAccount.posts.size());
	}

	@Test
	public void publishImageAsksPublishPermissionFirst() throws InterruptedException {
		login();
		SocialManager.setPublishImage(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
		// With the answer set to cancel, the permission screen is denied and the image post
		// reports RESULT_FAILURE, not RESULT_CANCELED.
		StubAccount.answer = StubAccount.Answer.CANCEL;
		SocialManagerInterface.publishFeedImage(FB, "denied");
		Intent screen = answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
		// The permission screen asks only for publish_stream.
		assertEquals(Arrays.asList("publish_stream"), screen.getStringArrayListExtra("permissions"));
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_FAILURE)"));

		StubAccount.answer = StubAccount.Answer.SUCCESS;
		SocialManagerInterface.publishFeedImage(FB, "photo");
		answerScreen(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_SUCCESS)"));
		Bundle post = StubAccount.posts.get(0);
		assertEquals("photo", post.getString("message"));
		byte[] png = post.getByteArray("picture");
		// The picture arrives as encoded bytes; decoding them back to width 3 shows that the
		// bitmap set above is what was sent.
		assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		// Granted once, the permission is not asked again.
		SocialManagerInterface.publishFeedImage(FB, "again");
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_SUCCESS)"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, StubAccount.posts.size());

		// After logout, an image post fails even though the permission was granted earlier.
		SocialManagerInterface.logout(FB);
		engine("onLogoutCompleted");
		SocialManagerInterface.publishFeedImage(FB, "logged out");
		assertTrue(engine("onPublishFeedCompleted").endsWith("RESULT_FAILURE)"));
	}

	@Test
	public void sendDirectMessageThroughMessengerOrStore() throws InterruptedException {
		// Without Messenger installed, the message reports RESULT_CANCELED and a store page for
		// the Messenger package opens instead.
		SocialManagerInterface.sendDirectMessage(FB, "msg", "Caesar", "http://example.com/play",
				"http://example.com/icon.png", "caption", "description");
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_CANCELED)"));
		assertEquals("market://details?id=com.facebook.orca",
				shadowOf(activity).getNextStartedActivity().getDataString());
		NPConfig config = new NPConfig("app");
		// With the amazon store type, the store link uses that store's scheme.
		config.setStoreType(NPConst.StoreType.amazon);
		FenvimexPlatform.initialize(activity, config, null);
		SocialManagerInterface.sendDirectMessage(FB, "msg", null, null, null, null, null);
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_CANCELED)"));
		assertEquals("amzn://apps/android?p=com.facebook.orca",
				shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo messenger = new PackageInfo();
		messenger.packageName = FacebookDialog.MESSENGER_PACKAGE;
		// Once Messenger is installed, the message goes through a screen answered under
		// FacebookDialog.REQUEST_CODE, and its link reaches StubAccount.messages.
		shadowOf(activity.getPackageManager()).installPackage(messenger);
		SocialManagerInterface.sendDirectMessage(FB, "msg", "Caesar", "http://example.com/play",
				"http://example.com/icon.png", "caption", "description");
		answerScreen(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK);
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_SUCCESS)"));
		assertEquals("http://example.com/play", StubAccount.messages.get(0).getString("link"));

		// A failing answer makes the dialog report RESULT_FAILURE.
		StubAccount.answer = StubAccount.Answer.FAILURE;
		SocialManagerInterface.sendDirectMessage(FB, "msg", null, null, null, null, null);
		answerScreen(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK);
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_FAILURE)"));

		// The recipient-list form is not implemented and sends nothing, so only the first
		// successful message remains.
		SocialManagerInterface.sendDirectMessage(FB, "msg", Arrays.asList("7"));
		assertTrue(engine("onSendDirectMessageCompleted").endsWith("RESULT_NOT_IMPLEMENTED)"));
		assertEquals(1, StubAccount.messages.size());
	}
}
