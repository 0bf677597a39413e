// Stand-in for the Renren SDK's GetFriendsResponse: the friends of one page.
package com.renren.mobile.rmsdk.friends;

public class GetFriendsResponse {
    public static class FriendItem {
        private final long mUserId;
        private final String mUserName;

        public FriendItem(long userId, String userName) {
            mUserId = userId;
            mUserName = userName;
        }

        public long getUserId() { return mUserId; }
        public String getUserName() { return mUserName; }
    }

    private final FriendItem[] mFriends;

    public GetFriendsResponse(FriendItem[] friends) {
        mFriends = friends;
    }

    public FriendItem[] getFriends() { return mFriends; }
}
