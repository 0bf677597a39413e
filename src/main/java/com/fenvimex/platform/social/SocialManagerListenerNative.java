/*
 * Receives completion callbacks from the social managers and hands each one to native code through
 * JNI. None of the methods has a Java body, so the native library must provide them before any
 * callback fires, or the call throws UnsatisfiedLinkError.
 */
package com.fenvimex.platform.social;

import java.util.List;

public class SocialManagerListenerNative implements SocialManager.Listener
{
	native public void onLoginCompleted(SocialManager manager, SocialManager.ResultCode result, SocialManager.UserInfo myInfo);
	native public void onLogoutCompleted(SocialManager manager, SocialManager.ResultCode result);
	native public void onUserInfoCompleted(SocialManager manager, SocialManager.ResultCode result, SocialManager.UserInfo userInfo);
	native public void onFriendListCompleted(SocialManager manager, SocialManager.ResultCode result, long cursor, List<SocialManager.UserInfo> infos);
	native public void onPublishFeedCompleted(SocialManager manager, SocialManager.ResultCode result);
	native public void onSendDirectMessageCompleted(SocialManager manager, SocialManager.ResultCode result);
}
