/*
 * Runs FenvimexPlatform and NPConnection end to end against a PlatformServer on a free local port
 * under Robolectric. setUp points the config's api, faq and common URLs at that server and
 * initializes the platform. It also clears the games singleton and the cached language. tearDown
 * shuts the platform down and stops the server. Jobs answer through listeners on the main looper,
 * so each helper stores the answer in an AtomicReference and await runs the looper until it is
 * set. The server records each request line and can script the next replies for a path, which the
 * tests use to force errors, retries and delays.
 */
package com.fenvimex.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.server.PlatformServer;

/**
 * The platform's connection jobs through FenvimexPlatform and NPConnection against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NPConnectionTest {
    /**
     * Index of the server entry, passed both to setServerUrls and to connect.
     */
    private static final int SERVER = 0;
    /**
     * Player resource path, used both to script replies and to count posts.
     */
    private static final String PEOPLE = "/api/people/@me/@self";

    private PlatformServer mServer;
    private Activity mActivity;
    private NPConfig mConfig;
    /**
     * Holds the result code and the DeviceAuth from onConnect, and stays null until the callback
     * runs.
     */
    private final AtomicReference<Object[]> mConnected = new AtomicReference<Object[]>();
    private final AtomicReference<List<GameInfo>> mGames = new AtomicReference<List<GameInfo>>();

    /**
     * Only onConnect and onQueryFenvimexGames record anything; the dashboard and logout callbacks
     * are ignored.
     */
    private final FenvimexPlatform.Listener mListener = new FenvimexPlatform.Listener() {
        public void onConnect(int resultCode, DeviceAuth auth) {
            mConnected.set(new Object[] { resultCode, auth });
        }
        public void onDashboardOpened(int resultCode) {}
        public void onDashboardClosed() {}
        public void onLoggedOut() {}
        public void onQueryFenvimexGames(List<GameInfo> games) {
            mGames.set(games);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; its URL is read back below.
        mServer = new PlatformServer(0);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mConfig = new NPConfig("caesar");
        // Base URLs in the order api, faq, common; the FAQ jobs hit /faq/ and the games list hits
        // /common/.
        mConfig.setServerUrls(SERVER, mServer.getUrl() + "api/", mServer.getUrl() + "faq/",
                mServer.getUrl() + "common/");
        FenvimexPlatform.initialize(mActivity, mConfig, mListener);
        // The games list and language are cached across platform restarts, so they are reset to
        // keep request counts per test.
        GamesDocument.getInstance().clear();
        ApiUtilities.clearLanguage();
    }

    @After
    public void tearDown() {
        FenvimexPlatform.shutdown();
        mServer.stop();
    }

    /**
     * Each pass runs the tasks queued on the main looper, so listener callbacks posted there fire.
     * It fails after 30 s, and the short sleep leaves time to the threads doing the HTTP work.
     */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            Thread.sleep(5);
        }
        return ref.get();
    }

    private static NPConnection.OnSendRequestListener into(
            final AtomicReference<NPConnection.ConnectionResult> ref) {
        return new NPConnection.OnSendRequestListener() {
            public void onRequestCompleted(NPConnection.ConnectionResult result) {
                ref.set(result);
            }
        };
    }

    /**
     * Picks the NPConnection job by name. An unknown name sends nothing, so await fails after its
     * 30 s limit.
     */
    private NPConnection.ConnectionResult send(String what, Object arg) throws Exception {
        AtomicReference<NPConnection.ConnectionResult> ref =
                new AtomicReference<NPConnection.ConnectionResult>();
        NPConnection conn = FenvimexPlatform.getConnection();
        if (what.equals("link")) {
            // The link job takes the same login JSON, here carrying the facebook token, converted
            // through UserProfile.toParameter.
            conn.linkageSns(UserProfile.toParameter("{\"facebookAccessToken\":\"" + arg + "\"}"),
                    into(ref));
        } else if (what.equals("unlink")) {
            conn.unlinkageSns((String) arg, into(ref));
        } else if (what.equals("update")) {
            conn.updateUserProfile((UserProfile) arg, into(ref));
        } else if (what.equals("ticket")) {
            conn.sendSupportTicket((Ticket) arg, into(ref));
        } else if (what.equals("faqCommon")) {
            conn.requestFaqCommon(into(ref));
        } else if (what.equals("faqGame")) {
            conn.requestFaqGame(into(ref));
        } else if (what.equals("games")) {
            conn.requestGameList(into(ref));
        }
        return await(ref);
    }

    /**
     * Builds the single login parameter that migrateBySns expects, carrying a facebook token.
     */
    private static List<NameValuePair> login(String token) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", "{\"facebookAccessToken\":\"" + token + "\"}"));
        return params;
    }

    private DeviceAuth connect() throws Exception {
        // Reset first so an earlier connect's answer is not returned again.
        mConnected.set(null);
        FenvimexPlatform.connect(SERVER);
        Object[] r = await(mConnected);
        assertEquals(NPConst.RESULT_OK, r[0]);
        return (DeviceAuth) r[1];
    }

    /**
     * The result assert runs inside the callback, which executes during await's looper idle, so a
     * failure there fails the test.
     */
    private UserProfile profile() throws Exception {
        final AtomicReference<UserProfile> ref = new AtomicReference<UserProfile>();
        FenvimexPlatform.getConnection().requestUserProfile(new NPConnection.OnUserProfileListener() {
            public void onReceiveUserProfile(NPConnection.ConnectionResult result, UserProfile p) {
                assertEquals(NPConst.RESULT_OK, result.resultCode);
                ref.set(p);
            }
        });
        return await(ref);
    }

    /**
     * The isChanged flag is checked inside the callback against the expected value.
     */
    private NPConnection.ConnectionResult checkChanged(String id, final boolean expected)
            throws Exception {
        final AtomicReference<NPConnection.ConnectionResult> ref =
                new AtomicReference<NPConnection.ConnectionResult>();
        FenvimexPlatform.getConnection().checkChangedFenvimexId(id,
                new NPConnection.OnCheckFenvimexIdListener() {
            public void onChecked(NPConnection.ConnectionResult result, boolean isChanged) {
                assertEquals(expected, isChanged);
                ref.set(result);
            }
        });
        return await(ref);
    }

    private int count(String request) {
        // The server records each request as method, space, path, such as "POST /api/devices".
        return Collections.frequency(mServer.getRequests(), request);
    }

    @Test
    public void initializeAndShutdownWithLoggingFromTheConfig() {
        mConfig.setLoggingLevel(NPConfig.ELOGGING_LEVEL.ELOGGING_WARN);
        mConfig.setLogTag("Caesar");
        // Initialized again after setUp so the platform picks up the changed level and tag.
        FenvimexPlatform.initialize(mActivity, mConfig, mListener);
        assertSame(mConfig, FenvimexPlatform.getConfig());
        assertSame(mActivity, FenvimexPlatform.getActivity());
        // The service-side config must still report this app id.
        assertEquals("caesar", NPConfig.sharedInstanceForService(mActivity).getAppId());

        ShadowLog.clear();
        // Info is below the WARN level and is dropped; the warning is written under the config's
        // tag rather than the tag passed in.
        NPLog.i("Platform", "hidden");
        NPLog.w("Platform", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("Caesar").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Caesar").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("Platform").isEmpty());

        FenvimexPlatform.shutdown();
        assertNull(FenvimexPlatform.getConfig());
        assertNull(FenvimexPlatform.getActivity());
        // After shutdown nothing is logged, so the count for the tag stays 1.
        NPLog.e("Platform", "after shutdown");
        assertEquals(1, ShadowLog.getLogsForTag("Caesar").size());
    }

    @Test
    public void connectRegistersTheDeviceThenThePlayerAndReusesTheSavedDevice() throws Exception {
        // A first connect registers the device once, then the player, whose person JSON holds only
        // its id.
        DeviceAuth auth = connect();
        assertNotNull(auth.fenvimexId);
        assertNotNull(auth.device);
        assertEquals("{\"id\":\"" + auth.fenvimexId + "\"}", auth.person);
        assertTrue(FenvimexPlatform.getConnection().isConnected());
        assertEquals(1, count("POST /api/devices"));

        // GcmManager hands the push token on here; it is kept for the player
        AtomicReference<NPConnection.ConnectionResult> sent =
                new AtomicReference<NPConnection.ConnectionResult>();
        FenvimexPlatform.getConnection().registerDeviceTokenServer("push-1", null, into(sent));
        assertEquals(NPConst.RESULT_OK, await(sent).resultCode);
        assertEquals("push-1", mServer.getPushToken(auth.fenvimexId));
        // The check passes when the token, player id and language match what was sent.
        assertTrue(FenvimexPlatform.getConnection().checkDeviceToken(mActivity, "push-1",
                auth.fenvimexId, ApiUtilities.getLanguage()));

        // the next start reuses the saved device id; a 401 on the player id is retried
        FenvimexPlatform.shutdown();
        FenvimexPlatform.initialize(mActivity, mConfig, mListener);
        // Scripts the next two player posts to be refused with 401, no body and no delay.
        mServer.answerNext(PEOPLE, 2, 401, null, 0);
        assertEquals(auth.fenvimexId, connect().fenvimexId);
        // The device id saved by the first run is reused, so no second device post is made. The
        // player post count includes the two refused attempts.
        assertEquals(1, count("POST /api/devices"));
        assertEquals(4, count("POST " + PEOPLE));
    }

    @Test
    public void queryGamesFromTheServerThenTheCacheWithMarketLaunchAndStore() throws Exception {
        // With the amazon store the download URL uses the amzn scheme.
        mConfig.setStoreType(NPConst.StoreType.amazon);
        FenvimexPlatform.queryFenvimexGames();
        List<GameInfo> games = await(mGames);
        assertEquals(2, games.size());
        GameInfo caesar = games.get(0);
        GameInfo legion = games.get(1);
        assertEquals("Caesar", caesar.getTitle());
        assertEquals("Build Rome.\nRule the empire.", caesar.getDescription());
        // The image path in the games document is resolved against the server URL.
        assertEquals(mServer.getUrl() + "images/caesar.png", caesar.getImageUrl());
        assertEquals("amzn://apps/android?p=com.fenvimex.caesar", caesar.getDownloadUrl());
        // A game without a scheme entry gives null.
        assertNull(legion.getScheme());

        mGames.set(null);
        // The second query is answered from the cache: the same list instance comes back and the
        // XML is fetched only once.
        FenvimexPlatform.queryFenvimexGames();
        assertSame(games, await(mGames));
        assertEquals(1, count("GET /common/apps/common_en_001.xml"));

        // Switching to google_play changes the store link to the market URL checked below.
        mConfig.setStoreType(NPConst.StoreType.google_play);
        assertTrue(caesar.isInstalled());
        // Launching an installed game starts an activity for its package.
        caesar.launch();
        assertEquals("com.fenvimex.caesar",
                shadowOf(mActivity).getNextStartedActivity().getPackage());
        assertFalse(legion.isInstalled());
        legion.showStore();
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenvimex.legion", store.getDataString());
    }

    @Test
    public void profileWithHistoryUpdateTicketFaqAndErrorLog() throws Exception {
        UserProfile p = new UserProfile();
        p.displayName = "Marcus";
        p.aboutMe = "Consul";
        final AtomicReference<UserProfile> queued = new AtomicReference<UserProfile>();
        // Asked before connect, so the request is held and answered once the player is known.
        FenvimexPlatform.getConnection().requestUserProfile(new NPConnection.OnUserProfileListener() {
            public void onReceiveUserProfile(NPConnection.ConnectionResult result, UserProfile up) {
                queued.set(up);
            }
        });
        DeviceAuth auth = connect();
        assertEquals(auth.fenvimexId, await(queued).fenvimexId);
        // The first played application is this app's id from the config.
        assertEquals("caesar", FenvimexPlatform.getConnection().getPlayedApplication()[0].gameId);

        assertEquals(NPConst.RESULT_OK, send("update", p).resultCode);
        UserProfile got = profile();
        assertEquals("Marcus", got.displayName);
        assertEquals("Consul", got.aboutMe);
        // The last played game comes from the config's app id without being set on the profile.
        assertEquals("caesar", got.lastPlayedGameId);

        Ticket ticket = new Ticket();
        ticket.email = "marcus@example.com";
        ticket.description = "Lost my legion";
        ticket.category = "account";
        assertEquals(NPConst.RESULT_OK, send("ticket", ticket).resultCode);
        // The ticket reaches the server as JSON holding its description.
        assertTrue(mServer.getTickets().get(0).contains("\"description\":\"Lost my legion\""));

        FaqDocument faq = FaqDocument.getInstance();
        faq.clear();
        // The FAQ jobs only return the raw body; FaqDocument parses it, and it is cleared in
        // between so categories do not mix.
        faq.parseXml(send("faqCommon", null).response);
        assertEquals("Account", faq.getCategories().get(0).getName());
        assertEquals("Link a social account on the Account tab.\nOn the new device, use Migrate with the same account.",
                faq.getCategories().get(0).getQas().get(0).getAnswer());
        faq.clear();
        faq.parseXml(send("faqGame", null).response);
        assertEquals("Caesar", faq.getCategories().get(0).getName());

        // sendErrorLog takes no listener, so the loop polls the server's error log for up to 10 s
        // while running the looper.
        FenvimexPlatform.getConnection().sendErrorLog("warn", "the forum burned");
        for (long end = System.currentTimeMillis() + 10000; mServer.getErrorLogs().isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mServer.getErrorLogs().get(0).contains("the forum burned"));
    }

    @Test
    public void linkUnlinkAndMigrateBySnsWithTheIdCheck() throws Exception {
        DeviceAuth first = connect();
        assertEquals(NPConst.RESULT_OK, send("link", "fb-1").resultCode);
        assertEquals("fb-1", profile().facebookId);
        assertEquals(NPConst.RESULT_OK, send("unlink", "facebook").resultCode);
        assertNull(profile().facebookId);
        assertEquals(NPConst.RESULT_OK, send("link", "fb-1").resultCode);

        // a second device gets its own player until it migrates to the linked one
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        mActivity.getSharedPreferences("FENVIMEX_ID", 0).edit().clear().commit();
        FenvimexPlatform.shutdown();
        FenvimexPlatform.initialize(mActivity, mConfig, mListener);
        DeviceAuth second = connect();
        assertNotEquals(first.fenvimexId, second.fenvimexId);
        // Nothing has moved yet, so this device's player id is reported unchanged.
        checkChanged(second.fenvimexId, false);

        final AtomicReference<String> migrated = new AtomicReference<String>();
        // Migrating with the token linked to the first player moves this device onto that player.
        FenvimexPlatform.getConnection().migrateBySns(login("fb-1"), new NPConnection.OnMigrateListener() {
            public void onMigrateCompleted(NPConnection.ConnectionResult result, String fenvimexId) {
                assertEquals(NPConst.RESULT_OK, result.resultCode);
                migrated.set(fenvimexId);
            }
        });
        assertEquals(first.fenvimexId, await(migrated));
        // The second player id is now reported changed.
        checkChanged(second.fenvimexId, true);
    }

    @Test
    public void errorsReachTheListeners() throws Exception {
        connect();
        Locale locale = Locale.getDefault();
        try {
            // With French the FAQ path uses a language the server has no file for: 404, server
            // error and no body.
            Locale.setDefault(Locale.FRENCH);
            ApiUtilities.clearLanguage();
            NPConnection.ConnectionResult r = send("faqCommon", null);
            assertEquals(NPConst.RESULT_ERROR_SERVER, r.resultCode);
            assertEquals(404, r.statusCode);
            assertNull(r.response);
        } finally {
            // Restored in finally with the cache cleared, so a failed assert does not leave French
            // for later tests.
            Locale.setDefault(locale);
            ApiUtilities.clearLanguage();
        }

        // One scripted 500 reply with body "down" gives a server error that carries the status.
        mServer.answerNext("/support/tickets", 1, 500, "down", 0);
        Ticket ticket = new Ticket();
        ticket.description = "x";
        NPConnection.ConnectionResult r = send("ticket", ticket);
        assertEquals(NPConst.RESULT_ERROR_SERVER, r.resultCode);
        assertEquals(500, r.statusCode);

        // HTTP 200 with an error status inside the JSON body counts as a response error.
        mServer.answerNext(PEOPLE, 1, 200, "{\"status\":\"403\"}", 0);
        assertEquals(NPConst.RESULT_ERROR_RESPONSE, send("unlink", "facebook").resultCode);

        // A body that is not JSON gives a response error and a null profile.
        mServer.answerNext(PEOPLE, 1, 200, "<html>", 0);
        final AtomicReference<NPConnection.ConnectionResult> unparsed =
                new AtomicReference<NPConnection.ConnectionResult>();
        FenvimexPlatform.getConnection().requestUserProfile(new NPConnection.OnUserProfileListener() {
            public void onReceiveUserProfile(NPConnection.ConnectionResult result, UserProfile p) {
                assertNull(p);
                unparsed.set(result);
            }
        });
        assertEquals(NPConst.RESULT_ERROR_RESPONSE, await(unparsed).resultCode);

        // an unreadable games document is dropped and reported to the server's error log
        mServer.answerNext("/apps/common_en_001.xml", 1, 200, "<games><game name=\"x\"></games>", 0);
        assertEquals(NPConst.RESULT_ERROR_RESPONSE, send("games", null).resultCode);
        assertFalse(GamesDocument.getInstance().isLoaded());

        // the player id still refused after the retries
        mServer.answerNext(PEOPLE, 4, 401, null, 0);
        r = checkChanged("anyone", false);
        assertEquals(NPConst.RESULT_ERROR_SERVER, r.resultCode);
        assertEquals(401, r.statusCode);

        // Opening and closing a socket yields a local port with no listener, so requests to it are
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        mConfig.setServerUrls(SERVER, "", "http://127.0.0.1:" + closed.getLocalPort() + "/", "");
        // The refused connection is reported as a timeout error.
        assertEquals(NPConst.RESULT_ERROR_TIMEOUT, send("faqGame", null).resultCode);
        // The first entry in the error log is the games parse failure from above.
        assertTrue(mServer.getErrorLogs().get(0).contains("GAMES ERROR: parse error"));
    }

    @Test
    public void aTimeoutIsRetried() throws Exception {
        // the first answer comes after the 10 s read timeout, the retry gets it at once
        mServer.answerNext("/faq/common_en_001.xml", 1, 0, null, 10500);
        assertEquals(NPConst.RESULT_OK, send("faqCommon", null).resultCode);
        // Two GETs: the one that timed out and the retry that got the answer.
        assertEquals(2, count("GET /faq/common_en_001.xml"));
    }
}
