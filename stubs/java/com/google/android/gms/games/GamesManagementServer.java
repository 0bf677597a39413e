// Stand-in for the Google Play games management web API, as far as the game calls it: the reset
// of the signed-in player's achievements, POST {url}achievements/reset?access_token=..., on a small
// HTTP server on this machine (127.0.0.1). The token must be the one the auth stand-in
// (GoogleAuthUtil) gives the account signed in to the games stand-in (GamesClient) for the scopes
// the game signs in with; a wrong or missing one is refused with 401. On success that player's
// unlocked achievements are reset in GamesClient and listed in the answer.
// Point the game at it with the system property caesar.games.url set to getUrl().
package com.google.android.gms.games;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import stub.server.PlatformServer;

public class GamesManagementServer implements HttpHandler {
	private final HttpServer mServer;
	private final String mScopes;

	/**
	 * Starts listening on 127.0.0.1 at any free port; scopes are those the game's sign-in asks
	 * tokens for, e.g. "oauth2:https://www.googleapis.com/auth/games".
	 */
	public GamesManagementServer(String scopes) throws IOException {
		mScopes = scopes;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** "http://127.0.0.1:port/", to which "achievements/reset" is appended. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String token = PlatformServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("access_token");
		JsonObject answer = new JsonObject();
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod())
				|| !"/achievements/reset".equals(exchange.getRequestURI().getPath())) {
			status = 404;
			answer.add("error", error(404, "Not Found"));
		} else if (!isValid(token)) {
			status = 401;
			answer.add("error", error(401, "Invalid Credentials"));
		} else {
			JsonArray results = new JsonArray();
			for (String id : GamesClient.resetAchievements()) {
				JsonObject result = new JsonObject();
				result.addProperty("kind", "gamesManagement#achievementResetResponse");
				result.addProperty("definitionId", id);
				result.addProperty("updateOccurred", true);
				// Always REVEALED here, whereas the real API reports each achievement's initial
				// state, which is HIDDEN for an achievement defined as hidden.
				result.addProperty("currentState", "REVEALED");
				results.add(result);
			}
			answer.addProperty("kind", "gamesManagement#achievementResetAllResponse");
			answer.add("results", results);
		}
		PlatformServer.send(exchange, status, "application/json", answer.toString().getBytes("UTF-8"));
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error;
	}

	/** The token the auth stand-in gives the signed-in account for the game's scopes. */
	private boolean isValid(String token) {
		try {
			return token != null && token.equals(GoogleAuthUtil.getToken(null, GamesClient.getAccount(), mScopes));
		} catch (Exception e) {
			return false; // no account is signed in
		}
	}
}
