// Stand-in for the Facebook SDK's Session: opens with read permissions and asks for publish
// permissions through a login screen started for a result; the screen's answer
// (StubAccount.answer, or the user backing out) decides the outcome, and StubAccount issues the token.
// As in the SDK, each request's callback is added to the session's callbacks, and every state
// change goes to all of them.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    /** Action of the login screen's intent; its extras carry the request. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session sActiveSession = null;

    private final String mApplicationId;
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken = null;
    private Date mExpirationDate = null;
    private final List<String> mPermissions = new ArrayList<String>();
    private Bundle mAuthorizationBundle = null;
    private AuthorizationRequest<?> mPending = null;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String mApplicationId = Settings.getApplicationId();

        /**
         * The context is ignored: the id comes only from Settings or setApplicationId, whereas the
         * SDK's builder can also read it from the app's manifest metadata.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            if (mApplicationId == null) {
                throw new FacebookException("No application id");
            }
            return new Session(mApplicationId);
        }
    }

    /** What a login screen is asked for; each request's callback then gets the session's changes. */
    static class AuthorizationRequest<T extends AuthorizationRequest<T>> {
        final Activity mActivity;
        List<String> mPermissions = Collections.emptyList();
        SessionLoginBehavior mLoginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
        StatusCallback mCallback = null;

        AuthorizationRequest(Activity activity) {
            mActivity = activity;
        }

        @SuppressWarnings("unchecked")
        public T setCallback(StatusCallback callback) {
            mCallback = callback;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setLoginBehavior(SessionLoginBehavior loginBehavior) {
            mLoginBehavior = loginBehavior;
            return (T) this;
        }
    }

    public static final class OpenRequest extends AuthorizationRequest<OpenRequest> {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest<NewPermissionsRequest> {
        SessionDefaultAudience mDefaultAudience = SessionDefaultAudience.FRIENDS;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            mPermissions = permissions;
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            mDefaultAudience = audience;
            return this;
        }
    }

    Session(String applicationId) {
        mApplicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public void openForRead(OpenRequest request) {
        // Only CREATED may open here; the SDK also opens a session in CREATED_TOKEN_LOADED from a
        // cached token.
        if (mState != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session is not new: " + mState);
        }
        addCallback(request.mCallback);
        setState(SessionState.OPENING, null);
        authorize(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (mState != SessionState.OPENED && mState != SessionState.OPENED_TOKEN_UPDATED) {
            throw new UnsupportedOperationException("Session is not open: " + mState);
        }
        addCallback(request.mCallback);
        authorize(request);
    }

    private void authorize(AuthorizationRequest<?> request) {
        mPending = request;
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("applicationId", mApplicationId)
                .putExtra("loginBehavior", request.mLoginBehavior.name())
                .putStringArrayListExtra("permissions", new ArrayList<String>(request.mPermissions));
        // Starts an ACTION_LOGIN intent, where the SDK starts its own login activity or the
        // Facebook app.
        request.mActivity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Takes the login screen's result; false when it is not this session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mPending == null) {
            return false;
        }
        AuthorizationRequest<?> request = mPending;
        mPending = null;
        mAuthorizationBundle = data != null ? data.getExtras() : null;
        boolean opening = mState == SessionState.OPENING;
        // The returned data does not decide the outcome: any result other than RESULT_CANCELED
        // takes StubAccount.answer, and a granted token always lasts TOKEN_LIFETIME_MS.
        StubAccount.Answer answer = resultCode == Activity.RESULT_CANCELED
                ? StubAccount.Answer.CANCEL : StubAccount.answer;
        if (answer == StubAccount.Answer.SUCCESS) {
            for (String permission : request.mPermissions) {
                if (!mPermissions.contains(permission)) {
                    mPermissions.add(permission);
                }
            }
            if (mAccessToken != null) {
                StubAccount.revokeToken(mAccessToken);
            }
            mAccessToken = StubAccount.issueToken(mApplicationId, mPermissions);
            mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            setState(opening ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else {
            Exception error = answer == StubAccount.Answer.CANCEL
                    ? new FacebookOperationCanceledException("Log in canceled")
                    : new FacebookAuthorizationException("Log in failed");
            setState(opening ? SessionState.CLOSED_LOGIN_FAILED : mState, error);
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        if (mAccessToken != null) {
            StubAccount.revokeToken(mAccessToken);
        }
        mAccessToken = null;
        mExpirationDate = null;
        mPermissions.clear();
        mPending = null;
        setState(SessionState.CLOSED, null);
    }

    private void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    private void setState(SessionState state, Exception exception) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            // Callbacks run at once on the calling thread, while the SDK posts them to a handler.
            callback.call(this, state, exception);
        }
    }

    public SessionState getState() {
        return mState;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    public Bundle getAuthorizationBundle() {
        return mAuthorizationBundle;
    }
}
