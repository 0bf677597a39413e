// Stand-in for Google Play services auth: OAuth2 tokens for the account signed in to the games
// stand-in (GamesClient), computed from the account and the scopes asked for.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.games.GamesClient;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws java.io.IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || !accountName.equals(GamesClient.getAccount())) {
			throw new GoogleAuthException("Unknown account: " + accountName);
		}
		if (scope == null || !scope.startsWith("oauth2:")) {
			throw new GoogleAuthException("Unknown scope: " + scope);
		}
		// Made locally; Play services fetches tokens from Google's servers.
		return "token-" + Integer.toHexString((accountName + " " + scope).hashCode());
	}
}
