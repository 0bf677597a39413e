// Stand-in for the Renren SDK's GetFriendsRequest: one page of the signed-in account's friends.
package com.renren.mobile.rmsdk.friends;

import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.exception.RRException;

import java.util.List;

public class GetFriendsRequest extends RequestBase<GetFriendsResponse> {
    private int mPage = 1;
    private int mPageSize = 10;

    public static class Builder {
        private final GetFriendsRequest mRequest = new GetFriendsRequest();

        public Builder setPage(int page) { mRequest.mPage = page; return this; }
        public Builder setPageSize(int pageSize) { mRequest.mPageSize = pageSize; return this; }
        public GetFriendsRequest create() { return mRequest; }
    }

    @Override
    public GetFriendsResponse execute(RMConnectCenter center) throws RRException {
        if (mPage < 1 || mPageSize < 1) {
            throw new RRException("bad page " + mPage + "/" + mPageSize);
        }
        List<GetFriendsResponse.FriendItem> all = center.friends;
        int from = Math.min((mPage - 1) * mPageSize, all.size());
        int to = Math.min(from + mPageSize, all.size());
        return new GetFriendsResponse(all.subList(from, to).toArray(new GetFriendsResponse.FriendItem[0]));
    }
}
