/*
 * Parses one game element of a games XML document into a title, its tag attribute, an image URL, a
 * description and a map of store markets, then acts on the game through the current activity. The
 * constructor and the Market constructor read from a pull parser shared with the caller, and each
 * consumes events up to its own end tag. The market used by getScheme, getDownloadUrl,
 * isInstalled, launch and showStore is picked by the store type in the platform configuration. Its
 * scheme serves as the package name to check and launch, and its download URL is opened when the
 * app cannot be launched.
 */
package com.fenvimex.platform.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.core.CoreUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameInfo {
	/**
	 * Package-private so GamesDocument can recognise the start of a game with the same tag name.
	 */
	static String GAMES_DOCUMENT_GAME_TAG = "game";
	private static String GAMES_DOCUMENT_TITLE_TAG = "title";
	private static String GAMES_DOCUMENT_IMAGE_URL_TAG = "image-url";
	private static String GAMES_DOCUMENT_DESCRIPTION_TAG = "description";
	private static String GAMES_DOCUMENT_MARKETS_TAG = "markets";
	private static String GAMES_DOCUMENT_MARKET_TAG = "market";
	private static String GAMES_DOCUMENT_SCHEME_TAG = "scheme";
	private static String GAMES_DOCUMENT_DOWNLOAD_URL_TAG = "download-url";

	private static String GAMES_DOCUMENT_NAME_ATTR = "name";
	private static String GAMES_DOCUMENT_TAG_ATTR = "tag";

	private String mName = "";
	private String mTitle = "";
	/**
	 * Null after parsing when the title element has no tag attribute, since getAttributeValue
	 * returns null for an absent attribute.
	 */
	private String mTitleTag = "";
	private String mImageUrl = "";
	private String mDescription = "";
	/**
	 * Keyed by each market's name attribute; a later market with the same name replaces the
	 * earlier one.
	 */
	private Map<String, Market> mMarkets = null;

	public class Market {
		private String mName = "";
		private String mScheme = "";
		private String mDownloadUrl = "";

		/**
		 * Expects the parser on a market start tag and reads its name attribute before advancing;
		 * returns at the market end tag or at document end.
		 */
		public Market(XmlPullParser parser) throws XmlPullParserException, IOException {
			boolean isSchemeTag = false;
			boolean isDownloadUrlTag = false;
			mName = parser.getAttributeValue(null, GAMES_DOCUMENT_NAME_ATTR);

			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					NPLog.d("Platform", "Start tag " + tag);

					if (GAMES_DOCUMENT_SCHEME_TAG.equals(tag)) {
						isSchemeTag = true;
						mScheme = "";
					} else if (GAMES_DOCUMENT_DOWNLOAD_URL_TAG.equals(tag)) {
						isDownloadUrlTag = true;
						mDownloadUrl = "";
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					NPLog.d("Platform", "End tag " + tag);

					if (GAMES_DOCUMENT_SCHEME_TAG.equals(tag)) {
						isSchemeTag = false;
						// Scheme and download URL are trimmed before line feeds are replaced, so
						// whitespace around the value in the XML is dropped.
						mScheme = ApiUtilities.replaceLineFeed(mScheme.trim());
					} else if (GAMES_DOCUMENT_DOWNLOAD_URL_TAG.equals(tag)) {
						isDownloadUrlTag = false;
						mDownloadUrl = ApiUtilities.replaceLineFeed(mDownloadUrl.trim());
					} else if (GAMES_DOCUMENT_MARKET_TAG.equals(tag)) {
						break;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					String text = parser.getText();
					NPLog.d("Platform", "Text " + text);

					if (isSchemeTag) {
						mScheme += text;
					} else if (isDownloadUrlTag) {
						mDownloadUrl += text;
					}
				}
				eventType = parser.next();
			}
		}

		public String getMarketName() {
			return mName;
		}

		public String getScheme() {
			return mScheme;
		}

		public String getDownloadUrl() {
			return mDownloadUrl;
		}
	}

	/**
	 * Expects the parser on a game start tag; mName comes from its name attribute and is null if
	 * that attribute is absent.
	 */
	public GameInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
		mMarkets = new HashMap<String, Market>();
		boolean isTitleTag = false;
		boolean isImageUrlTag = false;
		boolean isDescriptionTag = false;
		boolean isMarketsTag = false;
		mName = parser.getAttributeValue(null, GAMES_DOCUMENT_NAME_ATTR);

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				NPLog.d("Platform", "Start tag " + tag);

				if (GAMES_DOCUMENT_TITLE_TAG.equals(tag)) {
					isTitleTag = true;
					mTitle = "";
					mTitleTag = parser.getAttributeValue(null, GAMES_DOCUMENT_TAG_ATTR);
				} else if (GAMES_DOCUMENT_IMAGE_URL_TAG.equals(tag)) {
					isImageUrlTag = true;
					mImageUrl = "";
				} else if (GAMES_DOCUMENT_DESCRIPTION_TAG.equals(tag)) {
					isDescriptionTag = true;
					mDescription = "";
				} else if (GAMES_DOCUMENT_MARKETS_TAG.equals(tag)) {
					isMarketsTag = true;
				} else if (GAMES_DOCUMENT_MARKET_TAG.equals(tag)) {
					if (!isMarketsTag) {
						// A market outside a markets element aborts the whole parse.
						throw new XmlPullParserException("device should be in devices");
					}
					Market market = new Market(parser);
					mMarkets.put(market.getMarketName(), market);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				NPLog.d("Platform", "End tag " + tag);

				if (GAMES_DOCUMENT_TITLE_TAG.equals(tag)) {
					isTitleTag = false;
					mTitle = ApiUtilities.replaceLineFeed(mTitle.trim());
				} else if (GAMES_DOCUMENT_IMAGE_URL_TAG.equals(tag)) {
					isImageUrlTag = false;
					mImageUrl = ApiUtilities.replaceLineFeed(mImageUrl.trim());
				} else if (GAMES_DOCUMENT_DESCRIPTION_TAG.equals(tag)) {
					isDescriptionTag = false;
					// Not trimmed, unlike the title and image URL.
					mDescription = ApiUtilities.replaceLineFeed(mDescription);
				} else if (GAMES_DOCUMENT_MARKETS_TAG.equals(tag)) {
					isMarketsTag = false;
				} else if (GAMES_DOCUMENT_GAME_TAG.equals(tag)) {
					// Returns with the parser on the game end tag, so GamesDocument's loop
					// continues after it.
					break;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				String text = parser.getText();
				NPLog.d("Platform", "Text " + text);

				if (isTitleTag) {
					mTitle += text;
				} else if (isImageUrlTag) {
					mImageUrl += text;
				} else if (isDescriptionTag) {
					mDescription += text;
				}
			}
			eventType = parser.next();
		}
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTitleTag() {
		return mTitleTag;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getScheme() {

		Market m = getMarket();
		// Null when no market matches the configured store type.
		return m != null ? m.getScheme() : null;
	}

	public String getDownloadUrl() {
		Market m = getMarket();
		return m != null ? m.getDownloadUrl() : null;
	}

	public boolean isInstalled() {
		String scheme = getScheme();
		// Without a matching market the game counts as not installed, and no package check runs.
		return scheme != null ? CoreUtilities.checkApplicationInstall(FenvimexPlatform.getActivity().getApplicationContext()
				, scheme) : false;
	}

	public void launch() {
		Context context = FenvimexPlatform.getActivity();
		PackageManager packageManager = context.getPackageManager();
		String scheme = getScheme();
		// The scheme is used as a package name; the package manager gives null when no such
		// package has a launch entry.
		Intent launchIntent = scheme != null ? packageManager.getLaunchIntentForPackage(scheme) : null;
		// Not installed or without a launcher entry: the store page, as the games list offers for a
		// game that is not installed.
		if (launchIntent == null) {
			showStore();
			return;
		}
		context.startActivity(launchIntent);
	}

	public void showStore() {

		Context context = FenvimexPlatform.getActivity();
		String url = getDownloadUrl();
		// No market matches the store type: there is no store page to open.
		if (url == null) {
			NPLog.e("Platform", "GameInfo.showStore no market for " + mName);
			return;
		}
		// ACTION_VIEW lets the system choose the app that handles the URL.
		Uri uri = Uri.parse(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(browserIntent);
	}

	private Market getMarket() {
		NPConfig config = FenvimexPlatform.getConfig();
		// The key is the store type's name(), so a market's name attribute must spell it exactly,
		// case included.
		return mMarkets.get(config.getStoreType().name());
	}
}
