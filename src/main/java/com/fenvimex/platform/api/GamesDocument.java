/*
 * Parses a games XML text into a list of GameInfo entries held in one shared instance. At each
 * game start tag inside games, parseXml passes its pull parser to the GameInfo constructor, which
 * consumes that game's events, so the loop here only sees the tags between games.
 */
package com.fenvimex.platform.api;

import android.util.Xml;

import com.fenvimex.platform.NPLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GamesDocument {
	private static String GAMES_DOCUMENT_GAMES_TAG = "games";

	private static GamesDocument sInstance = null;
	private List<GameInfo> mGames = null;
	private boolean mIsLoaded = false;

	public static GamesDocument getInstance() {
		if (sInstance == null) {
			sInstance = new GamesDocument();
		}
		return sInstance;
	}

	private GamesDocument() {
		// Sets up the empty list and the unloaded state through clear.
		clear();
	}

	public boolean isLoaded() {
		// False when parsing succeeded but found no game.
		return mIsLoaded && mGames.size() > 0;
	}

	public void clear() {
		mGames = new ArrayList<GameInfo>();
		mIsLoaded = false;
	}

	/**
	 * Games are appended to the current list, so call clear before parsing a new text. After an
	 * exception, games parsed so far remain and mIsLoaded stays false.
	 */
	public void parseXml(String xmlText) throws XmlPullParserException, IOException {
		mIsLoaded = false;
		boolean isGamesTag = false;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xmlText));

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				NPLog.d("Platform", "Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				NPLog.d("Platform", "End document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				NPLog.d("Platform", "Start tag " + tag);

				if (GAMES_DOCUMENT_GAMES_TAG.equals(tag)) {
					isGamesTag = true;
				} else if (GameInfo.GAMES_DOCUMENT_GAME_TAG.equals(tag)) {
					if (isGamesTag == false) {
						// A game outside games aborts the parse.
						throw new XmlPullParserException("game should be in games");
					}
					GameInfo game = new GameInfo(parser);
					mGames.add(game);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				NPLog.d("Platform", "End tag " + tag);

				if (GAMES_DOCUMENT_GAMES_TAG.equals(tag)) {
					isGamesTag = false;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				NPLog.d("Platform", "Text " + parser.getText());
			}

			eventType = parser.next();
		}
		mIsLoaded = true;
	}

	public List<GameInfo> getGames() {
		return mGames;
	}
}
