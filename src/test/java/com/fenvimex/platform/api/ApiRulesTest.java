/*
 * Runs the helpers the connection jobs depend on directly, without a server. Each test feeds fixed
 * input to a static helper or a singleton and checks the result, including the exception the
 * strict paths throw. The two document singletons keep state between calls, so they are cleared
 * before each parse. The cookie test relies on HttpManager holding one cookie store across two
 * setCookies calls.
 */
package com.fenvimex.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvimex.platform.api.http.HttpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The rules the connection jobs rest on: JSON building and reading, the XML documents, the person
 * cut out of the player reply, and the cookie merge.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    @Test
    public void jsonIsBuiltFromPairsAndReadWithOrWithoutNulls() throws Exception {
        // The four pairs cover a null value, a value that reads as a JSON object, a value already
        // in quotes and plain text.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("empty", null));
        pairs.add(new BasicNameValuePair("object", "{\"a\":1}"));
        pairs.add(new BasicNameValuePair("quoted", "\"q\""));
        pairs.add(new BasicNameValuePair("text", "t"));
        String text = JsonUtilities.convertToJsonString(pairs);
        // A null value becomes an empty string, the object text is embedded as an object, the
        // quoted value loses its own quotes and plain text is quoted, all in insertion order.
        assertEquals("{\"empty\":\"\",\"object\":{\"a\":1},\"quoted\":\"q\",\"text\":\"t\"}", text);

        JSONObject json = JsonUtilities.convertToJson(text);
        // With the lenient flag set, a missing key gives null instead of throwing.
        assertNull(JsonUtilities.getStringByName(json, "missing", true));
        // A key whose value is a string, not an object, also gives null in lenient mode.
        assertNull(JsonUtilities.getJSONObjectByName(json, "text", true));
        assertEquals(1, JsonUtilities.getJSONObjectByName(json, "object", false).getInt("a"));
        // The same missing key in strict mode must throw JSONException.
        try {
            JsonUtilities.getStringByName(json, "missing", false);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theXmlDocumentsRejectMisplacedEntriesAndCountEmptyAsNotLoaded() throws Exception {
        // Cleared first because the singleton may still hold games parsed by an earlier test.
        GamesDocument games = GamesDocument.getInstance();
        games.clear();
        try {
            // A game element without the enclosing games root is rejected.
            games.parseXml("<game name=\"x\"/>");
            fail();
        } catch (XmlPullParserException expected) {
        }
        // The title holds a backslash followed by n and surrounding spaces, and the description
        // has spaces too, so the next asserts can show which fields are trimmed and unescaped.
        games.parseXml("<games><game name=\"x\"><title> A\\nB </title><description> d </description>"
                + "<markets><market name=\"google_play\"><scheme> p </scheme></market></markets></game></games>");
        GameInfo game = games.getGames().get(0);
        assertEquals("A\nB", game.getTitle());
        // No title tag element was given, so the tag stays null.
        assertNull(game.getTitleTag());
        assertEquals(" d ", game.getDescription());
        assertTrue(games.isLoaded());

        FaqDocument faq = FaqDocument.getInstance();
        faq.clear();
        try {
            faq.parseXml("<category><catname>c</catname></category>");
            fail();
        } catch (XmlPullParserException expected) {
        }
        // Cleared again so nothing from the rejected parse counts toward the next check.
        faq.clear();
        faq.parseXml("<categories></categories>");
        // A well-formed root with no entries counts as not loaded.
        assertFalse(faq.isLoaded());
    }

    @Test
    public void thePersonIsCutOutWholeWithItsInnerObjects() throws Exception {
        // The person object is kept as raw JSON text, so its closing brace must be found past the
        // nested name object and the empty x object.
        DeviceAuth auth = new DeviceAuth();
        auth.parsePerson("{\"person\":{\"id\":\"7\",\"name\":{\"first\":\"Gaius\"},\"x\":{}},"
                + "\"signature\":\"s\",\"registered\":\"r\",\"language\":\"la\"}");
        assertEquals("{\"id\":\"7\",\"name\":{\"first\":\"Gaius\"},\"x\":{}}", auth.person);
        assertEquals("7", auth.fenvimexId);
        // No token key in the reply leaves the token null.
        assertNull(auth.token);
        auth.parsePerson("{\"person\":{\"id\":\"8\"},\"signature\":\"s\",\"registered\":\"r\","
                + "\"language\":\"la\",\"token\":{\"twitter\":\"tw\"}}");
        // Only the networks present in the token object are filled; facebook stays null.
        assertEquals("tw", auth.token.twitter);
        assertNull(auth.token.facebook);
        try {
            // A reply missing the id, registered and language fields must throw.
            auth.parsePerson("{\"person\":{},\"signature\":\"s\"}");
            fail();
        } catch (JSONException expected) {
        }
        // After the failed parse the auth is expected to report itself invalid.
        assertFalse(auth.isValid());
    }

    @Test
    public void cookiesAreMergedByName() {
        BasicClientCookie a = new BasicClientCookie("a", "1");
        BasicClientCookie b = new BasicClientCookie("b", "1");
        BasicClientCookie b2 = new BasicClientCookie("b", "2");
        BasicClientCookie c = new BasicClientCookie("c", "1");
        HttpManager.setCookies(new ArrayList<Cookie>(Arrays.<Cookie>asList(a, b)));
        HttpManager.setCookies(Arrays.<Cookie>asList(b2, c));
        List<Cookie> cookies = HttpManager.getCookies();
        // b2 replaces b because they share a name, c is added and a is kept, giving three cookies.
        assertTrue(cookies.containsAll(Arrays.asList(a, b2, c)));
        assertEquals(3, cookies.size());
    }
}
