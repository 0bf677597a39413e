// Stand-in for the Renren SDK's request base: each request computes its answer from the
// connect center's state (the account's friends, shares and photos).
package com.renren.mobile.rmsdk.core.base;

import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;

public abstract class RequestBase<T> {
    public abstract T execute(RMConnectCenter center) throws RRException;
}
