/*
 * Holds a device identifier and the signed-in person's data parsed from JSON server responses.
 * Only the device identifier is kept across launches, in private shared preferences. parseDevice
 * and readSharedPref set the device and writeSharedPref saves it. parsePerson replaces every
 * person field in one call; if it throws after its first step, the fields may be only partly
 * filled. isValid reports whether a person id is present.
 */
package com.fenvimex.platform.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAuth
{
	private static final String PREF_FILE_NAME			= "FENVIMEX_ID";
	private static final String PARAM_NAME_DEVICE		= "device";
	private static final String PARAM_NAME_FENVIMEX_ID		= "id";
    private static final String PARAM_NAME_PERSON		= "person";
    private static final String PARAM_NAME_SIGNATURE	= "signature";
    private static final String PARAM_NAME_REGISTERED	= "registered";
    private static final String PARAM_NAME_LANGUAGE		= "language";
    private static final String PARAM_NAME_TOKEN		= "token";
    private static final String PARAM_NAME_FACEBOOK		= "facebook";
    private static final String PARAM_NAME_TWITTER		= "twitter";
    private static final String PARAM_NAME_RENREN		= "renren";
    private static final String PARAM_NAME_WEIBO		= "weibo";

    /**
     * Not touched by clearFenvimexId, so the device survives a new parsePerson.
     */
    public String device = null;
    public String fenvimexId = null;
    public String person = null;
    public String personSignature = null;
    public String registered = null;
    public String language = null;
    /**
     * Stays null unless the last parsePerson response carried a "token" object.
     */
    public Token token = null;

	public class Token
	{
		public String facebook = null;
		public String twitter = null;
		public String renren = null;
		public String weibo = null;
	}

	public void parseDevice(String content) throws JSONException
	{
		JSONObject json = JsonUtilities.convertToJson(content);
		// Throws JSONException when "device" is missing or JSON null, leaving the previous device
		// value in place.
		device = JsonUtilities.getStringByName(json, PARAM_NAME_DEVICE, false);
	}

	public void clearFenvimexId()
	{
		fenvimexId = null;
		person = null;
		personSignature = null;
		registered = null;
		language = null;
		token = null;
	}

	public void parsePerson(String content) throws JSONException
	{
		JSONObject json = JsonUtilities.convertToJson(content);

        // Runs after the JSON conversion, so malformed content throws before any stored person
        // data is dropped.
        clearFenvimexId();
        
        JSONObject pJson = JsonUtilities.getJSONObjectByName(json, PARAM_NAME_PERSON, false);
        fenvimexId = JsonUtilities.getStringByName(pJson, PARAM_NAME_FENVIMEX_ID, false);

        // Cut the raw "person" object text out of the content, matching as many '}' as it has '{'
        int patternCount = ApiUtilities.countOccurrencesOf(JsonUtilities.getStringByName(json, PARAM_NAME_PERSON, false), "{"); 
        // Requires the key written exactly as "person": in the raw content; the next line moves
        // pIndex to the object's opening brace.
        int pIndex = content.indexOf("\"person\":");
        pIndex += content.substring(pIndex,content.length()).indexOf("{");
        // Starts one before the opening brace so the first search begins at the brace itself.
        int endPos=pIndex-1;
        // Example: for {"id":"a","p":{"x":1}} the count is 2; the first '}' found closes the inner
        // object and the second closes the person, so endPos lands on the outer brace.
        for (int cnt = 0;cnt<patternCount;cnt++){
        	endPos = endPos + 1 + content.substring(endPos + 1,content.length()).indexOf("}");
        }
        person = content.substring(pIndex, endPos+1);

        // These three are required and throw when missing or JSON null; the token below is
        // optional, and a non-object value there yields null.
        personSignature = JsonUtilities.getStringByName(json, PARAM_NAME_SIGNATURE, false);
        registered = JsonUtilities.getStringByName(json, PARAM_NAME_REGISTERED, false);
        language = JsonUtilities.getStringByName(json, PARAM_NAME_LANGUAGE, false);

        JSONObject tJson = JsonUtilities.getJSONObjectByName(json, PARAM_NAME_TOKEN, true);
        if (tJson != null) {
        	token = new Token();
            // Each network key is copied only when present and not JSON null, so absent ones stay
            // null.
            if (!tJson.isNull(PARAM_NAME_FACEBOOK)) {
            	token.facebook = tJson.getString(PARAM_NAME_FACEBOOK);
            }
            if (!tJson.isNull(PARAM_NAME_TWITTER)) {
            	token.twitter = tJson.getString(PARAM_NAME_TWITTER);
            }
            if (!tJson.isNull(PARAM_NAME_RENREN)) {
            	token.renren = tJson.getString(PARAM_NAME_RENREN);
            }
            if (!tJson.isNull(PARAM_NAME_WEIBO)) {
            	token.weibo = tJson.getString(PARAM_NAME_WEIBO);
            }
        }
	}

	public void readSharedPref(Context c)
	{
		SharedPreferences preferences = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Null when nothing has been saved yet.
		device = preferences.getString(PARAM_NAME_DEVICE, null);
	}

	public void writeSharedPref(Context c)
	{
		SharedPreferences preferences = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PARAM_NAME_DEVICE, device);
		// commit writes the value before returning.
		editor.commit();
	}
	
	/**
	 * Only fenvimexId is checked; a parsed person always has it, because parsePerson throws when "id"
	 * is null.
	 */
	public boolean isValid()
	{
		if (fenvimexId == null) {
			return false;
		}
		return true;
	}
}
