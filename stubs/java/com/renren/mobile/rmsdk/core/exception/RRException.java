// Stand-in for the Renren SDK's RRException: a failed request.
package com.renren.mobile.rmsdk.core.exception;

public class RRException extends Exception {
    public RRException(String message) {
        super(message);
    }
}
