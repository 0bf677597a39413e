/*
 * Runs the Renren social manager through SocialManagerInterface against RMConnectCenter, whose
 * account, friends, shares and photos the test sets and inspects directly. Each call is judged by
 * the single engine callback it produces, which assertResult matches against a regex. setUp logs
 * the center out, clears its lists, sets account 7, resets the from id to 0 and initializes with
 * keys and from id "12". Login starts a screen for a result, which the test answers through
 * FenvimexPlatform.onActivityResult.
 */
package com.fenvimex.platform.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.SocialManagerInterface.ConfigKey;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.share.PublishLinkShareRequest;

import java.io.File;
import java.nio.file.Files;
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
public class RenrenManagerTest {
	/**
	 * The SNS type as an int, the form the interface's calls take.
	 */
	static final int RENREN = SocialManager.SnsType.TYPE_RENREN.ordinal();

	static {
		System.loadLibrary("game");
	}

	Activity activity;
	RMConnectCenter center;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FenvimexPlatform.initialize(activity, null, null);
		Engine.reset();
		// The center instance persists across tests, so its login and lists are cleared here.
		center = RMConnectCenter.getInstance(activity);
		center.logout();
		center.friends.clear();
		center.shares.clear();
		center.photos.clear();
		center.setAccount(7, "Li Lei");
		EnvironmentUtil.getInstance(activity).setFrom(0);
		init("12");
	}

	void init(String fromId) {
		// Keys are ConfigKey ordinals; the from id is left out when fromId is null.
		HashMap<Integer, String> configs = new HashMap<Integer, String>();
		configs.put(ConfigKey.CONFIG_RENREN_API_KEY.ordinal(), "rkey");
		configs.put(ConfigKey.CONFIG_RENREN_APP_SECRET.ordinal(), "rsecret");
		configs.put(ConfigKey.CONFIG_RENREN_APP_ID.ordinal(), "rapp");
		if (fromId != null) {
			configs.put(ConfigKey.CONFIG_RENREN_FROM_ID.ordinal(), fromId);
		}
		SocialManagerInterface.initialize(configs);
	}

	/** The one call the engine received, once the main looper has run. */
	static String engine(String name) {
		// Drains the main looper first, asserts that at most one call matches, clears all calls
		// and returns null when none matched.
		shadowOf(Looper.getMainLooper()).idle();
		String call = null;
		for (String c : Engine.calls()) {
			if (c.startsWith(name + "(")) {
				assertEquals(null, call);
				call = c;
			}
		}
		Engine.clear();
		return call;
	}

	static void assertResult(String call, String result) {
		// The callback name, then the manager's toString in braces, then the expected arguments as
		// the regex's tail.
		assertTrue(call, call.matches("\\w+\\(RenrenManager\\{.*\\}, " + result));
	}

	/** Logs in through the login screen, which answers with resultCode. */
	String login(int resultCode) {
		SocialManagerInterface.login(RENREN);
		shadowOf(Looper.getMainLooper()).idle();
		// The request code of the login screen started for a result, answered with resultCode.
		int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
		assertTrue(FenvimexPlatform.onActivityResult(requestCode, resultCode, null));
		return engine("onLoginCompleted");
	}

	@Test
	public void initializesFromTheEngineKeysWithAndWithoutFromId() {
		assertEquals("rkey", center.getApiKey());
		assertEquals("rapp", center.getAppId());
		// The from id "12" was applied as the number 12.
		assertEquals(12, EnvironmentUtil.getInstance(activity).getFrom());
		EnvironmentUtil.getInstance(activity).setFrom(0);
		// With no from id and then "0", the from id stays 0.
		init(null);
		init("0");
		assertEquals(0, EnvironmentUtil.getInstance(activity).getFrom());
		assertTrue(SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_RENREN) != null);
	}

	@Test
	public void loginLogoutAndToken() {
		assertResult(login(Activity.RESULT_OK), "RESULT_SUCCESS, UserInfo\\{userId=\"7\", name=\"Li Lei\"\\}\\)");
		assertTrue(SocialManagerInterface.isLoggedIn(RENREN));
		String token = center.getUserInfo().getAccessToken();
		// The token JSON pairs the center's token with TOKEN_LIFETIME as its expiry.
		assertEquals("{\"renrenToken\":\"" + token + "\",\"renrenTokenExpiry\":" + RMConnectCenter.TOKEN_LIFETIME + "}",
				SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_RENREN).getAccessToken().toJsonString());

		SocialManagerInterface.logout(RENREN);
		assertResult(engine("onLogoutCompleted"), "RESULT_SUCCESS\\)");
		assertFalse(SocialManagerInterface.isLoggedIn(RENREN));
	}

	@Test
	public void loginCanceledOrFailedIsCanceled() {
		// A result for another request leaves the login waiting for its own.
		SocialManagerInterface.login(RENREN);
		shadowOf(Looper.getMainLooper()).idle();
		// Request code 1 is not the login's, so it is not handled and the login keeps waiting for
		// REQUEST_CODE_LOGIN.
		assertFalse(FenvimexPlatform.onActivityResult(1, Activity.RESULT_OK, null));
		assertTrue(FenvimexPlatform.onActivityResult(RMConnectCenter.REQUEST_CODE_LOGIN, Activity.RESULT_CANCELED, null));
		assertResult(engine("onLoginCompleted"), "RESULT_CANCELED, null\\)");

		// With account 0 and no name, even an OK result ends as canceled and leaves the user
		// logged out.
		center.setAccount(0, null);
		assertResult(login(Activity.RESULT_OK), "RESULT_CANCELED, null\\)");
		assertFalse(SocialManagerInterface.isLoggedIn(RENREN));
	}

	@Test
	public void userInfoAndFriends() {
		SocialManagerInterface.requestUserInfo(RENREN);
		// Before login, both requests fail with null data.
		assertResult(engine("onUserInfoCompleted"), "RESULT_FAILURE, null\\)");
		SocialManagerInterface.requestFriendList(RENREN, 5);
		assertResult(engine("onFriendListCompleted"), "RESULT_FAILURE, 0, null\\)");

		login(Activity.RESULT_OK);
		center.addFriend(8, "Han Meimei");
		center.addFriend(9, "Lin Tao");
		SocialManagerInterface.requestUserInfo(RENREN);
		assertResult(engine("onUserInfoCompleted"), "RESULT_SUCCESS, UserInfo\\{userId=\"7\", name=\"Li Lei\"\\}\\)");
		SocialManagerInterface.requestFriendList(RENREN, 5);
		// Friends come back in the order they were added.
		assertResult(engine("onFriendListCompleted"), "RESULT_SUCCESS, 0, \\[UserInfo\\{userId=\"8\", "
				+ "name=\"Han Meimei\"\\}, UserInfo\\{userId=\"9\", name=\"Lin Tao\"\\}\\]\\)");
	}

	@Test
	public void publishFeedAndDirectMessages() {
		login(Activity.RESULT_OK);
		SocialManagerInterface.publishFeed(RENREN, "msg", "app", "http://link", "http://pic", "caption", "desc");
		assertResult(engine("onPublishFeedCompleted"), "RESULT_SUCCESS\\)");
		PublishLinkShareRequest share = center.shares.get(0);
		// publishFeed's arguments go into the share as link, caption as title, message as comment,
		// description, and picture as thumbnail.
		assertEquals(Arrays.asList("http://link", "caption", "msg", "desc", "http://pic"),
				Arrays.asList(share.link, share.title, share.comment, share.desc, share.thumbUrl));

		SocialManagerInterface.publishFeed(RENREN, "text only");
		// Text-only feeds and both direct-message forms report not implemented and add no share.
		assertResult(engine("onPublishFeedCompleted"), "RESULT_NOT_IMPLEMENTED\\)");
		SocialManagerInterface.sendDirectMessage(RENREN, "msg", "app", "http://link", "http://pic", "caption", "desc");
		assertResult(engine("onSendDirectMessageCompleted"), "RESULT_NOT_IMPLEMENTED\\)");
		SocialManagerInterface.sendDirectMessage(RENREN, "msg", Arrays.asList("8"));
		assertResult(engine("onSendDirectMessageCompleted"), "RESULT_NOT_IMPLEMENTED\\)");
		assertEquals(1, center.shares.size());
	}

	@Test
	public void publishImageStagesAFile() throws Exception {
		login(Activity.RESULT_OK);
		SocialManager.setPublishImage(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SocialManagerInterface.publishFeedImage(RENREN, "caption");
		assertResult(engine("onPublishFeedCompleted"), "RESULT_SUCCESS\\)");
		UploadBinPhotoRequest photo = center.photos.get(0);
		// The image is written to tmp/image.png under external storage, and those same bytes are
		// uploaded.
		File staged = new File(new File(Environment.getExternalStorageDirectory(), "tmp"), "image.png");
		assertEquals(staged, photo.file);
		assertEquals("caption", photo.caption);
		assertTrue(photo.data.length > 0);
		assertArrayEquals(photo.data, Files.readAllBytes(staged.toPath()));

		// Read-only storage: nothing can be staged, so publishing fails and no photo is added.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		SocialManagerInterface.publishFeedImage(RENREN, "caption");
		assertResult(engine("onPublishFeedCompleted"), "RESULT_FAILURE\\)");
		assertEquals(1, center.photos.size());
		// Clears the static image so later tests do not see it.
		SocialManager.clearPublishImage();
	}
}
