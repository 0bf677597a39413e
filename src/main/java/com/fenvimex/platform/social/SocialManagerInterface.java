/*
 * Builds one social-network manager per SnsType from an integer-keyed config map and routes
 * int-indexed calls to it. initialize must run first, after the platform activity is set. It fills
 * an array indexed by SnsType ordinal, but only for networks whose key config entry is present,
 * and attaches a single native listener to each manager. The action methods either forward to that
 * manager or, when the array or its slot is empty, report RESULT_FAILURE with a null manager to
 * the shared listener. shutdown clears both static fields, after which those calls find neither.
 */
package com.fenvimex.platform.social;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.facebook.FacebookManager;
import com.fenvimex.platform.social.renren.RenrenManager;
import com.fenvimex.platform.social.twitter.TwitterManager;
import com.fenvimex.platform.social.weibo.WeiboManager;

import java.util.HashMap;
import java.util.List;

public class SocialManagerInterface
{
	private static SocialManager[]			m_snsManager = null;
	/**
	 * Receives the failures of calls for networks that are not configured.
	 */
	private static SocialManager.Listener	m_listener = null;
	
	/**
	 * Config map keys are these constants' ordinals, so reordering the constants changes which
	 * integer each setting is read from; for example CONFIG_TWITTER_CONSUMER_KEY is key 2.
	 */
	enum ConfigKey
	{
		CONFIG_FACEBOOK_APP_ID,
		CONFIG_FACEBOOK_LOGIN_BEHAVIOR,
		
		CONFIG_TWITTER_CONSUMER_KEY,
		CONFIG_TWITTER_CONSUMER_SECRET,
		
		CONFIG_RENREN_API_KEY,
		CONFIG_RENREN_APP_SECRET,
		CONFIG_RENREN_APP_ID,
		CONFIG_RENREN_FROM_ID,

		CONFIG_WEIBO_CONSUMER_KEY,
		CONFIG_WEIBO_CONSUMER_SECRET,
		CONFIG_WEIBO_CALLBACK,
	}
	
	public static void initialize(HashMap<Integer, String> configs)
	{
		NPLog.d("Platform", configs.toString());
		Activity activity = FenvimexPlatform.getActivity();
		GLSurfaceView surface = FenvimexPlatform.getGLView();
		// Returning here skips every assignment below, so a missing activity leaves any earlier
		// array and listener in place, or both null on a first call.
		if (activity == null) {
			NPLog.e("Platform", "SocialManagerInterface.initialize(): activity is not set.");
			return;
		}
		// One slot per SnsType, indexed by ordinal; slots for networks without their key entry
		// stay null.
		m_snsManager = new SocialManager[SocialManager.SnsType.values().length];
		// The same instance serves every manager and also receives the failure reports for
		// unconfigured networks.
		SocialManager.Listener listener = new SocialManagerListenerNative();
		m_listener = listener;
		
		for (SocialManager.SnsType type: SocialManager.SnsType.values()) {
			SocialManager socialManager = null;
			switch (type)
			{
				case TYPE_FACEBOOK:
					// Only the app ID decides whether Facebook is set up; a missing login behavior
					// selects the constructor without it.
					if (configs.containsKey(ConfigKey.CONFIG_FACEBOOK_APP_ID.ordinal())) {
						String appId = configs.get(ConfigKey.CONFIG_FACEBOOK_APP_ID.ordinal());
						String behavior = configs.get(ConfigKey.CONFIG_FACEBOOK_LOGIN_BEHAVIOR.ordinal());
						if (behavior == null) {
							socialManager = new FacebookManager(appId, activity);
						} else {
							socialManager = new FacebookManager(appId, behavior, activity);
						}
					}
					break;
				case TYPE_TWITTER:
					// The consumer key alone enables Twitter; an absent secret is passed on as
					// null by HashMap.get.
					if (configs.containsKey(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY.ordinal())) {
						String key = configs.get(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY.ordinal());
						String secret = configs.get(ConfigKey.CONFIG_TWITTER_CONSUMER_SECRET.ordinal());
						socialManager = new TwitterManager(key, secret, activity);
					}
					break;
				case TYPE_RENREN:
					if (configs.containsKey(ConfigKey.CONFIG_RENREN_API_KEY.ordinal())) {
						String key = configs.get(ConfigKey.CONFIG_RENREN_API_KEY.ordinal());
						String secret = configs.get(ConfigKey.CONFIG_RENREN_APP_SECRET.ordinal());
						String appId = configs.get(ConfigKey.CONFIG_RENREN_APP_ID.ordinal());
						String fromId = configs.get(ConfigKey.CONFIG_RENREN_FROM_ID.ordinal());
						// With fromId "12" the manager gets from ID 12; "0", a negative number or
						// no entry uses the constructor without it, and a non-numeric string makes
						// parseInt throw out of initialize.
						if (fromId != null && Integer.parseInt(fromId) > 0) {
							socialManager = new RenrenManager(key, secret, appId, Integer.parseInt(fromId), activity);
						} else {
							socialManager = new RenrenManager(key, secret, appId, activity);
						}
					}
					break;
				case TYPE_WEIBO:
					if (configs.containsKey(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal())) {
						String key = configs.get(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal());
						String secret = configs.get(ConfigKey.CONFIG_WEIBO_CONSUMER_SECRET.ordinal());
						// An absent callback entry is passed to WeiboManager as null.
						String callback = configs.get(ConfigKey.CONFIG_WEIBO_CALLBACK.ordinal());
						socialManager = new WeiboManager(key, secret, callback, activity);
					}
					break;
				default:
					break;
			}
			
			if (socialManager != null) {
				// The GL surface may be null here, since only the activity is checked above.
				socialManager.setListener(listener, surface);
				m_snsManager[type.ordinal()] = socialManager;
			}
		}
	}

	/**
	 * Afterwards action calls find no manager and no listener, so they report nothing until
	 * initialize runs again.
	 */
	public static void shutdown() {
		m_snsManager = null;
		m_listener = null;
	}
	
	/**
	 * The manager initialize built for a network, or null when it is not configured.
	 */
	public static SocialManager getSocialManager(SocialManager.SnsType type) {
		return (m_snsManager != null) ? m_snsManager[type.ordinal()] : null;
	}

	/**
	 * type is an SnsType ordinal used directly as the array index; a value outside that range
	 * throws ArrayIndexOutOfBoundsException instead of reporting failure.
	 */
	public static void login(int type) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onLoginCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		} else {
			m_snsManager[type].login();
		}
	}
	
	public static void logout(int type) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onLogoutCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		} else {
			m_snsManager[type].logout();
		}
	}

	/**
	 * Unlike the action methods, this reports no callback; a missing manager simply reads as
	 * logged out.
	 */
	public static boolean isLoggedIn(int type) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			return false;
		} else {
			return m_snsManager[type].isLoggedIn();
		}
	}
	
	public static void requestUserInfo(int type) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onUserInfoCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		} else {
			m_snsManager[type].requestUserInfo();
		}
	}
	
	/**
	 * The failure callback carries back the same cursor the caller passed in.
	 */
	public static void requestFriendList(int type, long cursor) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onFriendListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, cursor, null);
		} else {
			m_snsManager[type].requestFriendList(cursor);
		}
	}
	
	public static void publishFeed(int type, String message, String name, String link, String picture, String caption, String description) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		} else {
			m_snsManager[type].publishFeed(message, name, picture, caption, description, link);
		}
	}
	
	public static void publishFeed(int type, String message) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		} else {
			m_snsManager[type].publishFeed(message);
		}
	}
	
	public static void publishFeedImage(int type, String message) {
		// The image is read from a static slot on SocialManager that must be filled before this
		// call; when it is empty the call fails just like an unconfigured network.
		if (m_snsManager == null || m_snsManager[type] == null || SocialManager.getPublishImage() == null) {
			if (m_listener != null)
				m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		} else {
			m_snsManager[type].publishFeed(message, SocialManager.getPublishImage());
		}
	}
	
	public static void sendDirectMessage(int type, String message, String name, String link, String picture, String caption, String description) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onSendDirectMessageCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		} else {
			m_snsManager[type].sendDirectMessage(message, name, picture, caption, description, link, null);
		}
	}
	
	/**
	 * The recipient list goes to the manager unchanged, with null as its last argument, as in the
	 * other overload.
	 */
	public static void sendDirectMessage(int type, String message, List<String> to) {
		if (m_snsManager == null || m_snsManager[type] == null) {
			if (m_listener != null)
				m_listener.onSendDirectMessageCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		} else {
			m_snsManager[type].sendDirectMessage(message, to, null);
		}
	}
}
