package com.fenvimex.platform.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents user's profile. It includes fenvimex
 * basic profile information, and also includes social network
 * link information.
 *
 */
public class UserProfile {

    /* Specify names of json data */
    public static final String PARAM_NAME_PERSON = "person";
    public static final String PARAM_NAME_FENVIMEX_ID = "fenvimexId";
    public static final String PARAM_NAME_DISPLAY_NAME = "displayName";
    public static final String PARAM_NAME_PHOTOS = "photos";
    public static final String PARAM_NAME_LOCATION = "location";
    public static final String PARAM_NAME_LANGUAGE = "language";
    public static final String PARAM_NAME_ABOUT_ME = "aboutMe";
    public static final String PARAM_NAME_GENDER = "gender";
    public static final String PARAM_NAME_LAST_PLAYED_GAME_ID = "lastPlayedGameId";
    public static final String PARAM_NAME_TWITTER_ID = "twitterId";
    public static final String PARAM_NAME_TWITTER_NAME = "twitterName";
    public static final String PARAM_NAME_FACEBOOK_ID = "facebookId";
    public static final String PARAM_NAME_FACEBOOK_NAME = "facebookName";
    public static final String PARAM_NAME_WEIBO_ID = "weiboId";
    public static final String PARAM_NAME_WEIBO_NAME = "weiboName";
    public static final String PARAM_NAME_RENREN_ID = "renrenId";
    public static final String PARAM_NAME_RENREN_NAME = "renrenName";

    /**
     * This is a internal property for Fenvimex.
     */
    public String fenvimexId = null;
    /**
     *  This is a property for displayed user name.
     */
    public String displayName = null;
    /**
     *  This is a property of the photos associated with the person.
     */
    public String photos = null;
    /**
     *  This is a property for user place.
     */
    public String location = null;
    /**
     *  This is a property for user display language.
     */
    public String language = null;
    /**
     *  This is a property for a short biographical sketch of the person.
     */
    public String aboutMe = null;
    /**
     *  This is a property for user sex.
     */
    public String gender = null;
    /**
     *  This is a property for game id that was recently played.
     */
    public String lastPlayedGameId = null;

    /**
     * This is twitter connection property for twiter account.
     * Is Twitter User ID.
     */
    public String twitterId = null;
    /**
     * This is twitter connection property for twiter account.
     * Is Twitter ScreenName
     */
    public String twitterName = null;

    /**
     * This is facebook connection property for facebook account.
     * Is Facebook User ID.
     */
    public String facebookId = null;
    /**
     * This is facebook connection property for facebook account.
     * Is Facebook User Name.
     */
    public String facebookName = null;

    /**
     * This is renren.com connection property for renren.com account.
     * Is Renren User ID.
     */
    public String renrenId = null;
    /**
     * This is renren.com connection property for renren.com account.
     * Is Renren User Name.
     */
    public String renrenName = null;

    /**
     * This is weibo.cn connection property for weibo.cn account.
     * Is Sina Weibo User ID.
     */
    public String weiboId = null;
    /**
     * This is weibo.cn connection property for weibo.cn account.
     * Is Sina Weibo User Name.
     */
    public String weiboName = null;

    /**
     * This method regenerate user information from json.<br>
     * parsing json string.
     * @param jsonPerson is json data.
     */
    public void parse(JSONObject jsonPerson) throws JSONException {
        // Fields read with false and with true differ only by that flag to JsonUtilities; fenvimexId,
        // photos and language use false, the profile text and linked account fields use true.
        this.fenvimexId = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_FENVIMEX_ID, false);
        this.displayName = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_DISPLAY_NAME, true);
        this.photos = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_PHOTOS, false);
        this.location = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_LOCATION, true);
        this.language = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_LANGUAGE, false);
        this.aboutMe = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_ABOUT_ME, true);
        this.gender = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_GENDER, true);
        this.lastPlayedGameId = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_LAST_PLAYED_GAME_ID, true);

        // Linked social network ids and names all use the true flag, so a profile with no link to
        // a network parses without any change to this code.
        this.facebookId = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_FACEBOOK_ID, true);
        this.facebookName = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_FACEBOOK_NAME, true);
        this.twitterId = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_TWITTER_ID, true);
        this.twitterName = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_TWITTER_NAME, true);
        this.weiboId = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_WEIBO_ID, true);
        this.weiboName = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_WEIBO_NAME, true);
        this.renrenId = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_RENREN_ID, true);
        this.renrenName = JsonUtilities.getStringByName(jsonPerson, PARAM_NAME_RENREN_NAME, true);

    }

    /**
     * This method creates UserProfile class from a json string.
     * @param jsonString is json string.
     * @return UserProfile class.
     */
    public static UserProfile createWithJson(String jsonString) throws JSONException {
        // Expects the profile nested under the "person" key of the top-level object, not at the
        // top level.
        JSONObject json = JsonUtilities.convertToJson(jsonString);
        UserProfile userProfile = new UserProfile();
        JSONObject jsonPerson = JsonUtilities.getJSONObjectByName(json, PARAM_NAME_PERSON, false);
        userProfile.parse(jsonPerson);
        return userProfile;
    }

    /**
     * Convert to parameter.
     * @return Convert to List<NameValuePair>.
     */
    public List<NameValuePair> toParameter() {
        // Only displayName, gender and aboutMe are ever sent; a null field is left out rather than
        // sent as null, and if all three are null an empty object is still posted under "person".
        List<NameValuePair> person = new ArrayList<NameValuePair>();
        if (displayName != null) {
            person.add(new BasicNameValuePair(PARAM_NAME_DISPLAY_NAME, displayName));
        }
        if (gender != null) {
            person.add(new BasicNameValuePair(PARAM_NAME_GENDER, gender));
        }
        if (aboutMe != null) {
            person.add(new BasicNameValuePair(PARAM_NAME_ABOUT_ME, aboutMe));
        }

        // The inner fields become one JSON string carried as the value of a single "person"
        // parameter.
        String jsonString = JsonUtilities.convertToJsonString(person);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME_PERSON, jsonString));
        return params;
    }

    /**
     * Sends an already serialized person string unchanged under "person"; a null argument throws
     * NullPointerException.
     */
    public static List<NameValuePair> toParameter(String personString){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME_PERSON, personString.toString()));
        return params;
    }

}
