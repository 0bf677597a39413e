// Stand-in for the Twitter service and the Twitter app: the account, its friends and what was
// posted live here. authorize() answers the kit's authorization request as the app would, and
// CLIENT (a Retrofit 1.9 client) answers the REST paths the app's services name from what each
// request sent. A caller can set the account, put friends in, read statuses and direct messages
// back, and make the next login or request to a path fail with failNext().
package com.twitter.sdk.android.core;

import android.content.Intent;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public final class TwitterStandIn {

    public static final String APP_PACKAGE = "com.twitter.android";
    /** Name of the authorization for failNext(). */
    public static final String AUTHORIZE = "authorize";
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_ERROR = "error";
    static final String API_URL = "https://api.twitter.com";

    /** The account or one of its friends. */
    public static class User {
        public final long id;
        public final String screenName;
        public final String name;

        User(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    /**
     * A posted status (to is null) or a direct message to the screen name in to; pin is the
     * latitude and longitude a status shows (display_coordinates with lat and long), else null.
     */
    public static class Post {
        public final long id;
        public final String to;
        public final String text;
        public final List<byte[]> media;
        public final double[] pin;

        Post(long id, String to, String text, List<byte[]> media, double[] pin) {
            this.id = id;
            this.to = to;
            this.text = text;
            this.media = media;
            this.pin = pin;
        }
    }

    private static User sAccount;
    private static String sToken;
    private static final List<User> sFriends = new ArrayList<User>();
    private static final List<Post> sStatuses = new ArrayList<Post>();
    private static final List<Post> sMessages = new ArrayList<Post>();
    private static final Map<String, byte[]> sMedia = new HashMap<String, byte[]>();
    private static final Set<String> sFailNext = new HashSet<String>();
    private static long sLastId;

    static {
        reset(1001, "player", "Player");
    }

    /** Starts over with the given account, no friends and nothing posted. */
    public static synchronized void reset(long id, String screenName, String name) {
        sAccount = new User(id, screenName, name);
        sToken = null;
        sFriends.clear();
        sStatuses.clear();
        sMessages.clear();
        sMedia.clear();
        sFailNext.clear();
        sLastId = id * 1000;
    }

    public static synchronized void addFriend(long id, String screenName, String name) {
        sFriends.add(new User(id, screenName, name));
    }

    public static synchronized List<Post> statuses() {
        return new ArrayList<Post>(sStatuses);
    }

    public static synchronized List<Post> messages() {
        return new ArrayList<Post>(sMessages);
    }

    /** The next authorization (AUTHORIZE) or request to this path fails. */
    public static synchronized void failNext(String pathOrAuthorize) {
        sFailNext.add(pathOrAuthorize);
    }

    /**
     * The Twitter app's answer (data for RESULT_OK) to the kit's authorization request: a new
     * token for the account, or an error when the request names no consumer key.
     */
    public static synchronized Intent authorize(Intent request) {
        Intent answer = new Intent();
        String key = request.getStringExtra(EXTRA_CONSUMER_KEY);
        if (sFailNext.remove(AUTHORIZE) || key == null || key.length() == 0) {
            return answer.putExtra(EXTRA_ERROR, "authorization refused");
        }
        sToken = sAccount.id + "-" + UUID.randomUUID();
        return answer.putExtra(EXTRA_TOKEN, sToken)
                .putExtra(EXTRA_SECRET, UUID.randomUUID().toString())
                .putExtra(EXTRA_USER_ID, sAccount.id)
                .putExtra(EXTRA_SCREEN_NAME, sAccount.screenName);
    }

    static final Client CLIENT = new Client() {
        @Override
        public Response execute(Request request) throws IOException {
            return answer(request);
        }
    };

    private static synchronized Response answer(Request request) throws IOException {
        URI uri = URI.create(request.getUrl());
        String path = uri.getPath();
        Map<String, String> params = decode(uri.getRawQuery());
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        if (request.getBody() != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            request.getBody().writeTo(body);
            String mime = request.getBody().mimeType();
            if (mime.startsWith("multipart/")) {
                parts = multipart(body.toByteArray(), mime.substring(mime.indexOf("boundary=") + 9));
            } else {
                params.putAll(decode(body.toString("UTF-8")));
            }
        }
        String token = null;
        for (Header header : request.getHeaders()) {
            Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(header.getValue());
            if ("Authorization".equals(header.getName()) && m.find()) {
                token = m.group(1);
            }
        }
        if (sFailNext.remove(path)) {
            return reply(request, 500, "Internal error", null);
        }
        if (token == null || !token.equals(sToken)) {
            return reply(request, 401, "Could not authenticate you", null);
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (path.equals("/1.1/friends/list.json")) {
            String userId = params.get("user_id");
            String screenName = params.get("screen_name");
            if ((userId != null && !userId.equals(String.valueOf(sAccount.id)))
                    || (screenName != null && !screenName.equals(sAccount.screenName))) {
                return reply(request, 404, "User not found", null);
            }
            // Count has no upper bound here, while Twitter caps a friends/list page at 200 users.
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
            long cursor = params.containsKey("cursor") ? Long.parseLong(params.get("cursor")) : -1;
            int start = (int) Math.min(Math.max(cursor, 0), sFriends.size());
            int end = Math.min(start + count, sFriends.size());
            List<Object> users = new ArrayList<Object>();
            for (User friend : sFriends.subList(start, end)) {
                users.add(user(friend));
            }
            // Cursors are list offsets: -1 (or 0 in a request) is the first page, 0 in an answer none.
            long previous = start == 0 ? 0 : (start > count ? start - count : -1);
            long next = end < sFriends.size() ? end : 0;
            json.put("previous_cursor", previous);
            json.put("previous_cursor_str", String.valueOf(previous));
            json.put("next_cursor", next);
            json.put("next_cursor_str", String.valueOf(next));
            json.put("users", users);
        } else if (path.equals("/1.1/media/upload.json")) {
            byte[] media = parts.get("media");
            if (media == null) {
                return reply(request, 400, "Missing media", null);
            }
            long id = ++sLastId;
            sMedia.put(String.valueOf(id), media);
            json.put("media_id", id);
            json.put("media_id_string", String.valueOf(id));
            json.put("size", media.length);
        } else if (path.equals("/1.1/statuses/update.json")) {
            String text = params.get("status");
            List<byte[]> media = new ArrayList<byte[]>();
            if (params.get("media_ids") != null) {
                // Any number of media ids is taken here, while Twitter attaches at most four
                // images to one status.
                for (String id : params.get("media_ids").split(",")) {
                    if (!sMedia.containsKey(id.trim())) {
                        return reply(request, 400, "Unknown media id " + id, null);
                    }
                    media.add(sMedia.get(id.trim()));
                }
            }
            if ((text == null || text.length() == 0) && media.isEmpty()) {
                return reply(request, 403, "Missing status", null);
            }
            double[] pin = null;
            if ("true".equals(params.get("display_coordinates")) && params.get("lat") != null
                    && params.get("long") != null) {
                pin = new double[] { Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("long")) };
            }
            // Neither the length of the status nor a repeat of an earlier status is checked here,
            // while Twitter refuses both a status that is too long and a duplicate.
            Post post = new Post(++sLastId, null, text, media, pin);
            sStatuses.add(post);
            json.put("id", post.id);
            json.put("id_str", String.valueOf(post.id));
            json.put("text", text);
            json.put("user", user(sAccount));
        } else if (path.equals("/1.1/direct_messages/new.json")) {
            User to = null;
            for (User friend : sFriends) {
                if (friend.screenName.equals(params.get("screen_name"))
                        || String.valueOf(friend.id).equals(params.get("user_id"))) {
                    to = friend;
                }
            }
            if (to == null) {
                return reply(request, 403, "Recipient is not a friend", null);
            }
            // A missing or empty text is stored as it is, while Twitter refuses a direct message
            // without text.
            Post message = new Post(++sLastId, to.screenName, params.get("text"),
                    Collections.<byte[]>emptyList(), null);
            sMessages.add(message);
            json.put("id", message.id);
            json.put("id_str", String.valueOf(message.id));
            json.put("recipient_id", to.id);
            json.put("recipient_screen_name", to.screenName);
            json.put("sender_id", sAccount.id);
            json.put("sender_screen_name", sAccount.screenName);
            json.put("text", message.text);
        } else {
            return reply(request, 404, "No such path", null);
        }
        return reply(request, 200, "OK", json);
    }

    private static Map<String, Object> user(User user) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.id);
        json.put("id_str", String.valueOf(user.id));
        json.put("screen_name", user.screenName);
        json.put("name", user.name);
        return json;
    }

    private static Response reply(Request request, int status, String reason, Map<String, Object> json)
            throws IOException {
        // Error bodies hold only a message, while Twitter's error objects also carry a numeric
        // code.
        if (json == null) {
            json = Collections.<String, Object>singletonMap("errors",
                    Collections.singletonList(Collections.singletonMap("message", reason)));
        }
        byte[] body = new Gson().toJson(json).getBytes("UTF-8");
        // Answers carry no headers, so none of the rate-limit headers Twitter sends come back.
        return new Response(request.getUrl(), status, reason, Collections.<Header>emptyList(),
                new TypedByteArray("application/json; charset=utf-8", body));
    }

    private static Map<String, String> decode(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int head = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, head);
            int blank = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, head, blank - head, "UTF-8"));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, blank + 4, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
