// Stand-in for Google Play services auth: a token failure the player could resolve.
package com.google.android.gms.auth;

/**
 * Lacks getIntent(), unlike Play services.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
