// Stand-in for the Facebook SDK's FacebookDialog: the Messenger message dialog. It can be presented
// when the Messenger app is installed; presenting starts Messenger for a result, and that result,
// answered as StubAccount.answer says, sends the message to StubAccount.messages.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.StubAccount;

public class FacebookDialog {
    public static final int REQUEST_CODE = 0xfacd;
    public static final String MESSENGER_PACKAGE = "com.facebook.orca";

    public enum MessageDialogFeature {
        MESSAGE_DIALOG
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        private final int mRequestCode;
        private final Bundle mParameters;

        PendingCall(int requestCode, Bundle parameters) {
            mRequestCode = requestCode;
            mParameters = parameters;
        }
    }

    public static class MessageDialogBuilder {
        private final Activity mActivity;
        private final Bundle mParameters = new Bundle();

        public MessageDialogBuilder(Activity activity) {
            mActivity = activity;
        }

        public MessageDialogBuilder setName(String name) {
            mParameters.putString("name", name);
            return this;
        }

        public MessageDialogBuilder setPicture(String picture) {
            mParameters.putString("picture", picture);
            return this;
        }

        public MessageDialogBuilder setCaption(String caption) {
            mParameters.putString("caption", caption);
            return this;
        }

        public MessageDialogBuilder setDescription(String description) {
            mParameters.putString("description", description);
            return this;
        }

        public MessageDialogBuilder setLink(String link) {
            mParameters.putString("link", link);
            return this;
        }

        public FacebookDialog build() {
            if (!canPresentMessageDialog(mActivity, MessageDialogFeature.MESSAGE_DIALOG)) {
                throw new FacebookException("Messenger is not installed");
            }
            return new FacebookDialog(mActivity, mParameters);
        }
    }

    private final Activity mActivity;
    private final Bundle mParameters;

    private FacebookDialog(Activity activity, Bundle parameters) {
        mActivity = activity;
        mParameters = parameters;
    }

    /**
     * The features argument is ignored, so any installed Messenger package counts; the SDK also
     * checks that the installed Messenger supports the features asked for.
     */
    public static boolean canPresentMessageDialog(Context context, MessageDialogFeature... features) {
        try {
            context.getPackageManager().getPackageInfo(MESSENGER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public PendingCall present() {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(MESSENGER_PACKAGE).putExtras(mParameters);
        mActivity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE, mParameters);
    }

    /** Takes Messenger's result; false when it is not the pending call's. */
    public static boolean handleActivityResult(Context context, PendingCall pendingCall, int requestCode,
            Intent data, Callback callback) {
        if (pendingCall == null || requestCode != pendingCall.mRequestCode) {
            return false;
        }
        // The context and data arguments are ignored: the outcome comes from StubAccount.answer,
        // not from the result intent that Messenger returns, which is what the SDK reads.
        Bundle result = new Bundle();
        try {
            if (StubAccount.answer == StubAccount.Answer.CANCEL) {
                result.putString("completionGesture", "cancel");
            } else {
                StubAccount.sendMessage(pendingCall.mParameters);
                result.putString("completionGesture", "post");
            }
            callback.onComplete(pendingCall, result);
        } catch (FacebookException e) {
            callback.onError(pendingCall, e, result);
        }
        return true;
    }
}
