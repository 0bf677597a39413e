// Stand-in for the Facebook SDK's SessionLoginBehavior: log in through the Facebook app or a web page.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK,
    SUPPRESS_SSO
}
