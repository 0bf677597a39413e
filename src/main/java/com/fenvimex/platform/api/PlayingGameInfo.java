package com.fenvimex.platform.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a game that an user is playing or has played.
 *
 */
public class PlayingGameInfo {

    /* Specify names of json data */
    public static final String PARAM_NAME_GAME = "game";
    public static final String PARAM_NAME_GAMEID = "gameId";
    public static final String PARAM_NAME_STATUS = "status";
    public static final String PARAM_NAME_CREATED = "created";
    public static final String PARAM_NAME_UPDATED = "updated";
    public static final String PARAM_NAME_ICONURL = "iconUrl";

    /**
     * This value shows the game ID.
     */
    public String gameId = null;
    /**
     * This is a property for obtaining status.
     */
    public String status = null;
    /**
     * This value shows creation date.
     */
    public String created = null;
    /**
     * This value shows update date.
     */
    public String updated = null;
    /**
     * This value shows Icon url.
     */
    public String iconUrl = null;

    /**
     * This method regenerate game information from json.<br>
     * parsing json string.
     * @param jsonGame is json data.
     */
    public void parse(JSONObject jsonGame) throws JSONException {
        // Every field is read with the same false flag, so all five follow one rule for absent
        // keys, whatever JsonUtilities applies for that flag.
        this.gameId = JsonUtilities.getStringByName(jsonGame, PARAM_NAME_GAMEID, false);
        this.status = JsonUtilities.getStringByName(jsonGame, PARAM_NAME_STATUS, false);
        this.created = JsonUtilities.getStringByName(jsonGame, PARAM_NAME_CREATED, false);
        this.updated = JsonUtilities.getStringByName(jsonGame, PARAM_NAME_UPDATED, false);
        this.iconUrl = JsonUtilities.getStringByName(jsonGame, PARAM_NAME_ICONURL, false);
    }

    /**
     * This method creates PlayingGameInfo class from a json string.
     * @param jsonString is json string.
     * @return PlayingGameInfo class.
     */
    public static PlayingGameInfo[] createWithJson(String jsonString) throws JSONException {
        // Returns one element per entry of the "game" array, in array order; an empty array gives
        // a zero-length result, and a missing "game" key throws JSONException.
        JSONObject json = JsonUtilities.convertToJson(jsonString);
        JSONArray jsonArray = json.getJSONArray(PARAM_NAME_GAME);
        int length = jsonArray.length();
        PlayingGameInfo[] myGames = new PlayingGameInfo[length];

        for (int i = 0; i < length; i++) {
            PlayingGameInfo  myGame = new PlayingGameInfo ();
            // Each element must be a JSON object; a non-object entry throws JSONException and no
            // partial array is returned.
            JSONObject jsonGame = jsonArray.getJSONObject(i);
            myGame.parse(jsonGame);
            myGames[i] = myGame;
        }
        return myGames;
    }
}
