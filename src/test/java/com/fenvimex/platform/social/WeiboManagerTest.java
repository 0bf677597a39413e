/*
 * Drives the Weibo social manager end to end through the static SocialManagerInterface calls,
 * against a shared Weibo instance whose account, token, friends and statuses the tests set
 * directly. Before each test, setUp builds an activity, initializes the platform, resets Engine
 * and the Weibo state, then configures the manager with key, secret and callback. Results come
 * back as text calls recorded by Engine, and await polls for them while idling the main looper.
 * login chains four steps: the interface call, a looper pass that starts authorization, the
 * scripted answer, and the wait for onLoginCompleted.
 */
package com.fenvimex.platform.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.SocialManagerInterface.ConfigKey;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class WeiboManagerTest {
	/**
	 * Ordinal of the Weibo type; this integer is how every interface method selects the manager.
	 */
	static final int WEIBO = SocialManager.SnsType.TYPE_WEIBO.ordinal();

	static {
		// Loaded in the static initializer, so the library is in place before the first test runs.
		System.loadLibrary("game");
	}

	Activity activity;
	Weibo weibo;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FenvimexPlatform.initialize(activity, null, null);
		Engine.reset();
		weibo = Weibo.getInstance();
		// Weibo is a single shared instance, so its token, friends and statuses are cleared here;
		// otherwise a login or a post from an earlier test would carry into the next.
		weibo.setAccessToken(null);
		weibo.friends.clear();
		weibo.statuses.clear();
		// Account 42 is what a successful login reports, and the ME pattern below expects it.
		weibo.setAccount(42, "Xiao Ming");
		// Callback "wcb" comes back as the redirect URL in initializesFromTheEngineKeys.
		init("wcb");
	}

	/**
	 * Builds the config map keyed by ConfigKey ordinals; with a null callback the next login
	 * fails, as loginCanceledOrFailed checks.
	 */
	void init(String callback) {
		HashMap<Integer, String> configs = new HashMap<Integer, String>();
		configs.put(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal(), "wkey");
		configs.put(ConfigKey.CONFIG_WEIBO_CONSUMER_SECRET.ordinal(), "wsecret");
		configs.put(ConfigKey.CONFIG_WEIBO_CALLBACK.ordinal(), callback);
		SocialManagerInterface.initialize(configs);
	}

	/** Waits for the engine to receive name, running the main looper meanwhile; checks result. */
	static void await(String name, String result) throws InterruptedException {
		String call = null;
		// Each round is one looper pass plus a 10 ms wait, so a missing call gives up after 500
		// rounds, roughly five seconds of waiting, instead of hanging.
		for (int i = 0; i < 500 && call == null; i++) {
			// Callbacks may be posted to the main looper, so it has to be idled or Engine would
			// never see them.
			shadowOf(Looper.getMainLooper()).idle();
			call = Engine.waitFor(name + "(", 10);
		}
		assertNotNull(name, call);
		// The call must read name(WeiboManager{...}, result, so callers pass result as an escaped
		// regex tail that includes the closing parenthesis.
		assertTrue(call, call.matches(name + "\\(WeiboManager\\{.*\\}, " + result));
		// Clearing stops the next await from matching this same call again.
		Engine.clear();
	}

	void login(boolean allow, String result) throws InterruptedException {
		SocialManagerInterface.login(WEIBO);
		// Runs the login work posted to the main looper so the authorization is pending before
		// answerAuthorize is called.
		shadowOf(Looper.getMainLooper()).idle();
		weibo.answerAuthorize(allow);
		await("onLoginCompleted", result);
	}

	/**
	 * Regex for the account set in setUp; the braces are escaped because the string is spliced
	 * into await's pattern.
	 */
	static final String ME = "UserInfo\\{userId=\"42\", name=\"Xiao Ming\"\\}";

	@Test
	public void initializesFromTheEngineKeys() {
		assertEquals("wkey", weibo.getAppKey());
		assertEquals("wcb", weibo.getRedirectUrl());
	}

	@Test
	public void loginLogoutAndToken() throws Exception {
		login(true, "RESULT_SUCCESS, " + ME + "\\)");
		assertTrue(SocialManagerInterface.isLoggedIn(WEIBO));
		// The token JSON carries the token string, its expiry as Weibo.TOKEN_LIFETIME, and an os
		// field.
		assertEquals("{\"weiboToken\":\"" + weibo.getAccessToken().getToken() + "\",\"weiboTokenExpiry\":"
				+ Weibo.TOKEN_LIFETIME + ",\"os\":\"Android\"}",
				SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_WEIBO).getAccessToken().toJsonString());

		SocialManagerInterface.logout(WEIBO);
		await("onLogoutCompleted", "RESULT_SUCCESS\\)");
		assertFalse(SocialManagerInterface.isLoggedIn(WEIBO));
		// A token with lifetime 0 does not count as logged in, so isLoggedIn looks at expiry and
		// not only at whether a token exists.
		weibo.setAccessToken(new Token("expired", 0));
		assertFalse(SocialManagerInterface.isLoggedIn(WEIBO));
	}

	@Test
	public void loginCanceledOrFailed() throws Exception {
		login(false, "RESULT_CANCELED, null\\)");
		// With a null callback, login fails without any authorization answer, so no
		// answerAuthorize is needed here.
		init(null);
		SocialManagerInterface.login(WEIBO);
		await("onLoginCompleted", "RESULT_FAILURE, null\\)");
		init("wcb");
		// Account id 0 with no name makes an allowed authorization still report RESULT_FAILURE.
		weibo.setAccount(0, null);
		login(true, "RESULT_FAILURE, null\\)");
		assertFalse(SocialManagerInterface.isLoggedIn(WEIBO));
	}

	@Test
	public void requestsWithoutLoginFail() throws Exception {
		// Before any login, the friend list, the text feed and the image feed each report
		// RESULT_FAILURE.
		SocialManagerInterface.requestFriendList(WEIBO, 0);
		await("onFriendListCompleted", "RESULT_FAILURE, 0, null\\)");
		SocialManagerInterface.publishFeed(WEIBO, "text only");
		await("onPublishFeedCompleted", "RESULT_FAILURE\\)");
		SocialManager.setPublishImage(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		// Storage is mounted as in publishImageUploadsAndRemovesTheStagedFile, so this call
		// differs from that success case only by the missing login.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SocialManagerInterface.publishFeedImage(WEIBO, "with image");
		await("onPublishFeedCompleted", "RESULT_FAILURE\\)");
		SocialManager.clearPublishImage();
		login(true, "RESULT_SUCCESS, " + ME + "\\)");
		SocialManagerInterface.logout(WEIBO);
		await("onLogoutCompleted", "RESULT_SUCCESS\\)");
		// After logout, user info fails as well, and no status was ever posted along the way.
		SocialManagerInterface.requestUserInfo(WEIBO);
		await("onUserInfoCompleted", "RESULT_FAILURE, .*\\)");
		assertTrue(weibo.statuses.isEmpty());
	}

	@Test
	public void callbacksGoToTheUiThreadOnceTheGlViewIsCollected() throws Exception {
		// Only the weak reference holds the view, so the collector is free to clear it.
		WeakReference<GLSurfaceView> view = new WeakReference<GLSurfaceView>(new GLSurfaceView(activity));
		SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_WEIBO)
				.setListener(new SocialManagerListenerNative(), view.get());
		// System.gc is only a request, so it is repeated up to 100 times with sleeps before the
		// null check.
		for (int i = 0; i < 100 && view.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(view.get());
		// With the view collected, the result still reaches Engine.
		SocialManagerInterface.requestUserInfo(WEIBO);
		await("onUserInfoCompleted", "RESULT_FAILURE, null\\)");
	}

	@Test
	public void userInfoAndFriendPages() throws Exception {
		SocialManagerInterface.requestUserInfo(WEIBO);
		await("onUserInfoCompleted", "RESULT_FAILURE, null\\)");

		login(true, "RESULT_SUCCESS, " + ME + "\\)");
		SocialManagerInterface.requestUserInfo(WEIBO);
		await("onUserInfoCompleted", "RESULT_SUCCESS, " + ME + "\\)");
		// 25 friends with ids 101 to 125 span two pages.
		for (int i = 1; i <= 25; i++) {
			weibo.addFriend(100 + i, "f" + i);
		}
		SocialManagerInterface.requestFriendList(WEIBO, 0);
		// The first page holds f1 to f20 (the first, 18 between, the last) and reports 20 as the
		// next cursor.
		await("onFriendListCompleted", "RESULT_SUCCESS, 20, \\[UserInfo\\{userId=\"101\", name=\"f1\"\\}"
				+ "(, UserInfo\\{[^}]*\\}){18}, UserInfo\\{userId=\"120\", name=\"f20\"\\}\\]\\)");
		SocialManagerInterface.requestFriendList(WEIBO, 20);
		// Starting at 20, the page holds the remaining five friends, and cursor 0 marks the end.
		await("onFriendListCompleted", "RESULT_SUCCESS, 0, \\[UserInfo\\{userId=\"121\", name=\"f21\"\\}"
				+ "(, UserInfo\\{[^}]*\\}){3}, UserInfo\\{userId=\"125\", name=\"f25\"\\}\\]\\)");
	}

	@Test
	public void publishFeedAndDirectMessages() throws Exception {
		login(true, "RESULT_SUCCESS, " + ME + "\\)");
		SocialManagerInterface.publishFeed(WEIBO, "msg", "app", "http://link", "http://pic", "caption", "desc");
		await("onPublishFeedCompleted", "RESULT_SUCCESS\\)");
		SocialManagerInterface.publishFeed(WEIBO, "text only");
		await("onPublishFeedCompleted", "RESULT_SUCCESS\\)");
		assertEquals("msg", weibo.statuses.get(0).text);
		assertEquals("text only", weibo.statuses.get(1).text);

		// Both direct message forms report RESULT_NOT_IMPLEMENTED for Weibo.
		SocialManagerInterface.sendDirectMessage(WEIBO, "msg", "app", "http://link", "http://pic", "caption", "desc");
		await("onSendDirectMessageCompleted", "RESULT_NOT_IMPLEMENTED\\)");
		SocialManagerInterface.sendDirectMessage(WEIBO, "msg", Arrays.asList("101"));
		await("onSendDirectMessageCompleted", "RESULT_NOT_IMPLEMENTED\\)");
	}

	@Test
	public void publishImageUploadsAndRemovesTheStagedFile() throws Exception {
		login(true, "RESULT_SUCCESS, " + ME + "\\)");
		Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The expected bytes are the bitmap compressed as PNG at quality 100; the uploaded pic
		// must match them byte for byte.
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		SocialManager.setPublishImage(image);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SocialManagerInterface.publishFeedImage(WEIBO, "with image");
		await("onPublishFeedCompleted", "RESULT_SUCCESS\\)");
		assertEquals("with image", weibo.statuses.get(0).text);
		assertArrayEquals(png.toByteArray(), weibo.statuses.get(0).pic);
		// The image is staged in a tmp folder on external storage; the loop waits up to about a
		// second for it to be removed, since removal can follow the callback.
		File staged = new File(Environment.getExternalStorageDirectory(), "tmp");
		for (int i = 0; i < 100 && staged.list().length > 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, staged.list().length);
		// Clears the shared image so later tests start without one.
		SocialManager.clearPublishImage();
	}
}
