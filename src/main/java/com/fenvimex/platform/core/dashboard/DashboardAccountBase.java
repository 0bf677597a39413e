package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.View;

import com.fenvimex.platform.R;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.SocialManagerInterface;

/**
 * Base of the account pages. A tap on an SNS button asks for confirmation, then logs in to that
 * SNS and hands the result to mLoginListener, which the page sets. The page shows the loading
 * dialog while it calls the server and ends with onSuccess() or onError().
 */
public abstract class DashboardAccountBase extends DashboardContentView {
    /** Set by the page before its buttons are wired; receives every SNS login result. */
    protected SocialManager.LoginListener mLoginListener = null;
    /** Name, user name and icon of the SNS of the last successful login. */
    protected String mSnsName = null;
    protected String mUserName = null;
    protected int mSnsIcon = 0;

    private AccountLoadingDialog mLoadingDialog = null;
    /** A finish or error dialog that waits for the end of the loading animation's loop. */
    private Runnable mPendingResult = null;

    public DashboardAccountBase(DashboardActivity activity, int contentId,
                                IndicatorAdapter indicatorAdapter) {
        super(activity, contentId, indicatorAdapter);
    }

    protected abstract String getConfirmTitle();

    protected abstract String getConfirmMessage();

    protected abstract String getFinishTitle();

    protected abstract String getFinishMessage();

    /**
     * Shared by the SNS buttons, told apart by view id. A network that was not configured gets
     * the login error at once.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the indicator runs, taps are ignored, so a second login cannot start.
            if (mIndicatorAdapter.isActive()) {
                return;
            }
            SocialManager.SnsType type = getSnsType(v.getId());
            if (type == null) {
                // Views that are not SNS buttons do nothing.
                return;
            }
            SocialManager manager = SocialManagerInterface.getSocialManager(type);
            if (manager == null) {
                onError(getContext().getString(R.string.nbpf_str_sns_login_error,
                                               SocialManager.getSnsName(getContext(), type)));
            } else {
                onSnsSelected(manager);
            }
        }
    };

    protected static SocialManager.SnsType getSnsType(int viewId) {
        if (viewId == R.id.nbpf_btn_facebook) {
            return SocialManager.SnsType.TYPE_FACEBOOK;
        } else if (viewId == R.id.nbpf_btn_twitter) {
            return SocialManager.SnsType.TYPE_TWITTER;
        } else if (viewId == R.id.nbpf_btn_renren) {
            return SocialManager.SnsType.TYPE_RENREN;
        } else if (viewId == R.id.nbpf_btn_weibo) {
            return SocialManager.SnsType.TYPE_WEIBO;
        }
        return null;
    }

    /**
     * Asks for confirmation and logs in on OK. Pages may override this to take another path for
     * some networks.
     */
    protected void onSnsSelected(final SocialManager manager) {
        // Cancel does nothing; the indicator has not been started yet.
        NPDialog.showYesNoDialog(getContext(), getConfirmTitle(), getConfirmMessage(),
                                 new NPDialog.Listener() {
            @Override
            public void onClicked(NPDialog.Status status) {
                if (status == NPDialog.Status.OK) {
                    login(manager);
                }
            }
        });
    }

    /**
     * The indicator runs until the page's login listener stops it. The managers deliver results on
     * the game's GL thread, so the result is handed to the page's listener on the UI thread.
     */
    protected void login(SocialManager manager) {
        // Started before the login, so taps stay ignored until the page's listener stops the
        // indicator.
        mIndicatorAdapter.startIndicator();
        manager.login(new SocialManager.LoginListener() {
            @Override
            public void onLoginCompleted(final SocialManager manager,
                                         final SocialManager.ResultCode resultCode,
                                         final SocialManager.UserInfo userInfo) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // mLoginListener is read when the result arrives, not when the login
                        // starts.
                        mLoginListener.onLoginCompleted(manager, resultCode, userInfo);
                    }
                });
            }
        });
    }

    protected void showLoadingDialog(String title, String message, int fromImage,
                                     int toImage, boolean cancel) {
        // A result left from an earlier dialog is dropped, so it cannot close this one.
        mPendingResult = null;
        mLoadingDialog = new AccountLoadingDialog(getContext(), new AccountLoadingDialog.Listener() {
            @Override
            public void onAnimationRepeat() {
                // The result is shown only once a loop of the animation has ended, so the
                // animation is never cut off halfway.
                if (mPendingResult != null) {
                    // Cleared and dismissed before running. A later showResult() then shows at
                    // once and does not wait for a dialog that is gone.
                    Runnable result = mPendingResult;
                    mPendingResult = null;
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                    result.run();
                }
            }
        });
        mLoadingDialog.setTitle(title)
                      .setMessage(message)
                      .setFromImage(fromImage)
                      .setToImage(toImage)
                      .setCancel(cancel)
                      .show();
    }

    protected void onSuccess() {
        showResult(getFinishTitle(), getFinishMessage());
    }

    protected void onError(String message) {
        showResult(getContext().getString(R.string.nbpf_str_error_title), message);
    }

    private void showResult(final String title, final String message) {
        final Context context = getContext();
        Runnable result = new Runnable() {
            @Override
            public void run() {
                NPDialog.showAlertDialog(context, title, message, null);
            }
        };
        // While the loading dialog shows, the result waits for the loop's end. A later result
        // replaces one still waiting.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mPendingResult = result;
        } else {
            // A dialog that is no longer showing is dropped, and the result shows at once.
            mLoadingDialog = null;
            result.run();
        }
    }
}
