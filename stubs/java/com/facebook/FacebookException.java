// Stand-in for the Facebook SDK's FacebookException: the error every stand-in call reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
