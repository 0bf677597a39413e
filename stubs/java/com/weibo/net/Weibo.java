// Stand-in for the Weibo SDK's Weibo singleton: consumer config, the authorize dialog, the access
// token and a synchronous request that answers the API paths the app uses (users/show.json,
// friendships/friends.json, statuses/update.json, statuses/upload.json) from the state kept here:
// the account, its friends and the statuses it posted. A caller sets the account, adds friends,
// answers the authorize dialog and reads the statuses back.
package com.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Weibo {
    public static String SERVER = "weibo-stand-in://api/";
    /** Seconds an issued token stays valid. */
    public static final long TOKEN_LIFETIME = 86400;

    /** A posted status; pic holds the uploaded image bytes, or null. */
    public static class Status {
        public final String text;
        public final byte[] pic;

        Status(String text, byte[] pic) {
            this.text = text;
            this.pic = pic;
        }
    }

    private static Weibo sInstance;

    private String mAppKey;
    private String mAppSecret;
    private String mRedirectUrl;
    private Token mAccessToken;
    private WeiboDialogListener mPendingAuthorize;
    private String mIssuedToken;

    private long mUid;
    private String mScreenName;
    public final List<JSONObject> friends = new ArrayList<JSONObject>();
    public final List<Status> statuses = new ArrayList<Status>();

    public static synchronized Weibo getInstance() {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    public void setAccount(long uid, String screenName) {
        mUid = uid;
        mScreenName = screenName;
    }

    public void addFriend(long id, String screenName) {
        friends.add(user(id, screenName));
    }

    public void setupConsumerConfig(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    public String getAppKey() { return mAppKey; }
    public void setRedirectUrl(String url) { mRedirectUrl = url; }
    public String getRedirectUrl() { return mRedirectUrl; }
    public Token getAccessToken() { return mAccessToken; }
    public void setAccessToken(Token token) { mAccessToken = token; }

    /** Opens the authorize dialog; it stays open until answerAuthorize, or fails without config. */
    public void authorize(Activity activity, WeiboDialogListener listener) {
        if (mAppKey == null || mAppSecret == null || mRedirectUrl == null) {
            listener.onError(new DialogError("consumer key, secret or redirect URL not set"));
        } else {
            mPendingAuthorize = listener;
        }
    }

    /** The user's answer in the open authorize dialog: allow signs in the account, if there is one. */
    public void answerAuthorize(boolean allow) {
        WeiboDialogListener listener = mPendingAuthorize;
        mPendingAuthorize = null;
        if (!allow) {
            listener.onCancel();
        } else if (mScreenName == null) {
            listener.onWeiboException(new WeiboException("no account to sign in", 401));
        } else {
            mIssuedToken = mUid + "." + Integer.toHexString((mAppKey + mAppSecret + mRedirectUrl).hashCode());
            mAccessToken = new Token(mIssuedToken, TOKEN_LIFETIME);
            Bundle values = new Bundle();
            values.putString("uid", String.valueOf(mUid));
            values.putString("access_token", mIssuedToken);
            values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
            listener.onComplete(values);
        }
    }

    public synchronized String request(Context context, String url, WeiboParameters params,
            String httpMethod, Token token) throws WeiboException {
        if (mIssuedToken == null || !mIssuedToken.equals(params.getValue("access_token"))) {
            throw new WeiboException("invalid access token", 401);
        }
        String path = url.startsWith(SERVER) ? url.substring(SERVER.length()) : url;
        String uid = params.getValue("uid");
        try {
            if (path.equals("users/show.json") && "GET".equals(httpMethod)) {
                if (String.valueOf(mUid).equals(uid)) {
                    return user(mUid, mScreenName).toString();
                }
                for (JSONObject friend : friends) {
                    if (friend.getString("id").equals(uid)) {
                        return friend.toString();
                    }
                }
                throw new WeiboException("no user " + uid, 404);
            }
            if (path.equals("friendships/friends.json") && "GET".equals(httpMethod)) {
                if (!String.valueOf(mUid).equals(uid)) {
                    throw new WeiboException("friends of " + uid + " are not visible", 403);
                }
                int cursor = Integer.parseInt(params.getValue("cursor"));
                int count = Integer.parseInt(params.getValue("count"));
                int end = Math.min(cursor + count, friends.size());
                JSONArray users = new JSONArray();
                for (int i = cursor; i < end; i++) {
                    users.put(friends.get(i));
                }
                return new JSONObject().put("users", users).put("next_cursor", end < friends.size() ? end : 0)
                        .put("previous_cursor", cursor).put("total_number", friends.size()).toString();
            }
            if ((path.equals("statuses/update.json") || path.equals("statuses/upload.json"))
                    && "POST".equals(httpMethod)) {
                String text = params.getValue("status");
                if (text == null || text.length() == 0) {
                    throw new WeiboException("empty status", 400);
                }
                byte[] pic = null;
                if (path.equals("statuses/upload.json")) {
                    pic = Files.readAllBytes(new File(params.getValue("pic")).toPath());
                }
                statuses.add(new Status(text, pic));
                return new JSONObject().put("id", statuses.size()).put("text", text)
                        .put("user", user(mUid, mScreenName)).toString();
            }
        } catch (JSONException e) {
            throw new WeiboException(e.toString(), 500);
        } catch (IOException e) {
            throw new WeiboException(e.toString(), 400);
        } catch (RuntimeException e) {
            throw new WeiboException(e.toString(), 400);
        }
        throw new WeiboException(httpMethod + " " + path + " not found", 404);
    }

    private static JSONObject user(long id, String screenName) {
        try {
            return new JSONObject().put("id", id).put("screen_name", screenName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
