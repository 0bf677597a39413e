// Stand-in for the Renren SDK's ResponseListener: receives the answer to one RMConnectCenter.request.
package com.renren.mobile.rmsdk.async;

import com.renren.mobile.rmsdk.core.exception.RRException;

public interface ResponseListener<T> {
    void onComplete(T response);
    void onRRException(RRException exception);
}
