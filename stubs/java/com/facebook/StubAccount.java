// Stand-in for the Facebook service behind the SDK stand-in: one account with its friends, the
// tokens issued to it, and what the app posted and sent. A test or the start fills it (user,
// friends, how the next dialogs are answered) and reads posts and messages back.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubAccount {
    /** CANCEL: the user closes every dialog; FAILURE: every dialog and request fails. */
    public enum Answer { SUCCESS, CANCEL, FAILURE }

    public static String userId = "100001";
    public static String userName = "Stand-in User";
    public static volatile Answer answer = Answer.SUCCESS;
    /** Friends of the user: id to name, in the order added. */
    public static final Map<String, String> friends = new LinkedHashMap<String, String>();
    /** Feed posts (the dialog's parameters) and photo posts (message, picture bytes), each with "id". */
    public static final List<Bundle> posts = new ArrayList<Bundle>();
    /** Messages sent through the message dialog (its parameters). */
    public static final List<Bundle> messages = new ArrayList<Bundle>();

    private static final Map<String, List<String>> sTokens = new HashMap<String, List<String>>();
    private static int sSerial = 0;
    private static final Pattern FRIEND_QUERY = Pattern.compile("SELECT (.+) FROM user WHERE uid IN "
            + "\\(SELECT uid2 FROM friend WHERE uid1 = me\\(\\)\\)", Pattern.CASE_INSENSITIVE);

    public static synchronized void reset() {
        userId = "100001";
        userName = "Stand-in User";
        answer = Answer.SUCCESS;
        friends.clear();
        posts.clear();
        messages.clear();
        sTokens.clear();
    }

    static synchronized String issueToken(String applicationId, List<String> permissions) {
        String token = applicationId + "." + userId + "." + (++sSerial);
        sTokens.put(token, new ArrayList<String>(permissions));
        return token;
    }

    static synchronized void revokeToken(String token) {
        sTokens.remove(token);
    }

    /** Answers a Graph call made with token. */
    static synchronized JSONObject graph(String token, HttpMethod method, String path, Bundle params) {
        check(token);
        String p = path.startsWith("/") ? path.substring(1) : path;
        try {
            if (method == HttpMethod.GET && p.equals("me")) {
                return new JSONObject().put("id", userId).put("name", userName);
            } else if (method == HttpMethod.GET && p.equals("fql")) {
                return friendQuery(params.getString("q"));
            } else if (method == HttpMethod.POST && p.equals("me/photos")) {
                if (!sTokens.get(token).contains("publish_stream")) {
                    throw new FacebookException("publish_stream is not granted");
                }
                String id = post(params);
                return new JSONObject().put("id", id).put("post_id", userId + "_" + id);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        throw new FacebookException("Unknown request: " + method + " " + path);
    }

    /** Posts the feed dialog's story; gives its post id (for the widget stand-ins). */
    public static synchronized String postFeed(String token, Bundle params) {
        check(token);
        return userId + "_" + post(params);
    }

    public static synchronized void sendMessage(Bundle params) {
        if (answer == Answer.FAILURE) {
            throw new FacebookException("Network error");
        }
        messages.add(new Bundle(params));
    }

    private static void check(String token) {
        if (answer == Answer.FAILURE) {
            throw new FacebookException("Network error");
        }
        if (token == null || !sTokens.containsKey(token)) {
            throw new FacebookException("Invalid access token");
        }
    }

    private static String post(Bundle params) {
        Bundle post = new Bundle(params);
        String id = String.valueOf(++sSerial);
        post.putString("id", id);
        posts.add(post);
        return id;
    }

    private static JSONObject friendQuery(String query) throws JSONException {
        Matcher m = FRIEND_QUERY.matcher(query != null ? query.trim() : "");
        if (!m.matches()) {
            throw new FacebookException("Unsupported query: " + query);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> friend : friends.entrySet()) {
            JSONObject row = new JSONObject();
            // Only uid and name are known columns. The service's FQL user table has many more,
            // which here throw.
            for (String column : m.group(1).split(",")) {
                if (column.trim().equals("uid")) {
                    row.put("uid", friend.getKey());
                } else if (column.trim().equals("name")) {
                    row.put("name", friend.getValue());
                } else {
                    throw new FacebookException("Unknown column: " + column);
                }
            }
            data.put(row);
        }
        return new JSONObject().put("data", data);
    }
}
