// Stand-in for the Renren SDK's BeanRequestImpl: the executor RMConnectCenter.request runs each
// request through; requests need a signed-in user.
package com.renren.mobile.rmsdk.oauthimpl.beanrequest;

import android.content.Context;

import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.exception.RRException;

public class BeanRequestImpl {
    private static BeanRequestImpl sInstance;

    public static synchronized BeanRequestImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeanRequestImpl();
        }
        return sInstance;
    }

    public <T> T execute(RMConnectCenter center, RequestBase<T> request) throws RRException {
        if (!center.hasLogin()) {
            throw new RRException("not logged in");
        }
        return request.execute(center);
    }
}
