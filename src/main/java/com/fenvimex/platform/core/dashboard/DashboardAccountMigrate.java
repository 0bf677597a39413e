package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.social.SocialManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Dashboard page that moves the player onto an account linked to a social network (SNS) login.
 * mOldFenvimexId holds the id shown at confirmation, so the result can be checked against it.
 */
public class DashboardAccountMigrate extends DashboardAccountBase {
    /**
     * Stays null until getConfirmMessage() runs; the migrate callback calls equals on it, so the
     * confirmation step must come before any SNS login result arrives.
     */
    private String mOldFenvimexId = null;

    public DashboardAccountMigrate(DashboardActivity activity,
                                   IndicatorAdapter indicatorAdapter) {
        // The ID 4 identifies this content to the dashboard.
        super(activity, 4,
              indicatorAdapter);

        // The login listener is assigned before the layout wires up the buttons, so mLoginListener
        // is already set when the constructor returns and the buttons become usable.
        setupListener();
        setupLayout();
    }

    private void setupListener() {
        // Replaces the inherited mLoginListener; this callback drives the whole migration, from
        // the SNS login result through the server call to the final success or error page.
        this.mLoginListener = new SocialManager.LoginListener() {
            @Override
            public void onLoginCompleted(SocialManager manager,
                                         SocialManager.ResultCode resultCode,
                                         SocialManager.UserInfo userInfo) {

                // The indicator is stopped before branching, so it is cleared on both success and
                // failure.
                DashboardAccountMigrate.this.mIndicatorAdapter.stopIndicator();

                if (resultCode == SocialManager.ResultCode.RESULT_SUCCESS) {
                    // The SNS name, user name and icon are stored in inherited fields so that
                    // later dialogs and pages can show which network was used.
                    DashboardAccountMigrate.this.mSnsName = manager
                            .getSnsName();
                    DashboardAccountMigrate.this.mUserName = userInfo.name;
                    DashboardAccountMigrate.this.mSnsIcon = manager
                            .getSnsIcon();

                    Context context = DashboardAccountMigrate.this.getContext();
                    String title = context
                            .getString(R.string.nbpf_str_account_migrate_loading_title);
                    String message = context
                            .getString(R.string.nbpf_str_account_migrate_loading_message);

                    // The loading dialog stays open while the asynchronous migrateBySns request
                    // runs; onSuccess or onError are expected to replace it.
                    DashboardAccountMigrate.this.showLoadingDialog(title,
                                                                   message,
                                                                   DashboardAccountMigrate.this.mSnsIcon,
                                                                   0, false);

                    // The request carries one parameter, "login", whose value is the SNS access
                    // token serialized as JSON.
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("login", manager
                            .getAccessToken()
                            .toJsonString()));
                    FenvimexPlatform.getConnection().migrateBySns(params,
                                                               new NPConnection.OnMigrateListener() {
                                                                   @Override
                                                                   public void onMigrateCompleted(NPConnection.ConnectionResult result,
                                                                                                  String newFenvimexId) {
                                                                       Context activity = DashboardAccountMigrate.this
                                                                               .getContext();
                                                                       // On RESULT_OK the profile is refreshed first, so
                                                                       // the dashboard reflects whichever account the
                                                                       // server now reports.
                                                                       if (result.resultCode == NPConst.RESULT_OK) {
                                                                           ((DashboardActivity) activity)
                                                                                   .updateUserProfile();

                                                                           // If the id returned by the server matches the one
                                                                           // recorded at confirmation, the player was not
                                                                           // moved, so this is reported as an error. For
                                                                           // example, old "abc" and new "abc" shows the
                                                                           // same-account message instead of the finish page.
                                                                           if (DashboardAccountMigrate.this.mOldFenvimexId
                                                                                   .equals(newFenvimexId)) {
                                                                               String message = activity
                                                                                       .getResources()
                                                                                       .getString(R.string.nbpf_str_account_migrate_error_same);
                                                                               DashboardAccountMigrate.this
                                                                                       .onError(message);
                                                                           } else {
                                                                               // After a real move, onSuccess runs first, then the
                                                                               // SNS session is logged out.
                                                                               DashboardAccountMigrate.this
                                                                                       .onSuccess();
                                                                               manager.logout();
                                                                           }
                                                                       } else {
                                                                           // A failed request is turned into a user message by
                                                                           // the two-int overload below, and the SNS session is
                                                                           // logged out.
                                                                           DashboardAccountMigrate.this.onError(result.resultCode,
                                                                                                                result.statusCode);
                                                                           manager.logout();
                                                                       }
                                                                   }
                                                               });
                } else {
                    // On login failure mSnsName is not refreshed, so the message shows whatever
                    // value the field already held.
                    Context activity = DashboardAccountMigrate.this
                            .getContext();
                    String message = activity
                            .getResources()
                            .getString(R.string.nbpf_str_sns_login_error,
                                       DashboardAccountMigrate.this.mSnsName);
                    DashboardAccountMigrate.this.onError(message);
                }
            }
        };
    }

    private void setupLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then handed to addContentView, together with
        // the page title and icon.
        View view = inflater.inflate(R.layout.nbpf_dashboard_account_migrate,
                                     null);
        addContentView(view, R.string.nbpf_str_account_migrate_title,
                       R.drawable.nbpf_icon_transfer, false, true);

        // All four SNS buttons share the inherited mOnClickListener.
        Button btnFb = (Button) findViewById(R.id.nbpf_btn_facebook);
        btnFb.setOnClickListener(this.mOnClickListener);

        Button btnTw = (Button) findViewById(R.id.nbpf_btn_twitter);
        btnTw.setOnClickListener(this.mOnClickListener);

        Button btnRr = (Button) findViewById(R.id.nbpf_btn_renren);
        btnRr.setOnClickListener(this.mOnClickListener);

        Button btnWb = (Button) findViewById(R.id.nbpf_btn_weibo);
        btnWb.setOnClickListener(this.mOnClickListener);
    }

    @Override
    protected String getHelpTitle() {
        return getContext()
                .getString(R.string.nbpf_str_account_migrate_title);
    }

    @Override
    protected String getHelpMessage() {
        // The help text inserts the current account id, read from the connection's profile each
        // time it is requested.
        UserProfile profile = FenvimexPlatform.getConnection().getProfile();
        return getContext().getString(R.string.nbpf_str_account_migrate_help,
                                      profile.fenvimexId);
    }

    @Override
    protected String getConfirmTitle() {
        return getContext()
                .getString(R.string.nbpf_str_account_migrate_confirm_title);
    }

    /**
     * Besides building the text, this records the current id as mOldFenvimexId. The migrate check and
     * getFinishMessage() both depend on that.
     */
    @Override
    protected String getConfirmMessage() {
        UserProfile profile = FenvimexPlatform.getConnection().getProfile();
        // Recording the id here ties the later same-id check and the finish message to the account
        // the player actually confirmed, not to the profile after updateUserProfile().
        this.mOldFenvimexId = profile.fenvimexId;
        return getContext().getString(R.string.nbpf_str_account_migrate_confirm_message,
                                      profile.fenvimexId);
    }

    @Override
    protected String getFinishTitle() {
        return getContext()
                .getString(R.string.nbpf_str_account_migrate_finish_title);
    }

    @Override
    protected String getFinishMessage() {
        // This uses the id recorded at confirmation, because the profile may already hold the new
        // account by the time the finish page is built.
        return getContext().getString(R.string.nbpf_str_account_migrate_finish_message,
                                      this.mOldFenvimexId);
    }

    /**
     * Converts a failed migrate result into a message. Only the pair RESULT_ERROR_SERVER with HTTP
     * 404 gets the not-found text. Every other pair uses the generic network error with both codes
     * joined by a dash; for example, resultCode 2 and statusCode 503 give "2-503".
     */
    private void onError(int resultCode, int statusCode) {
        Context context = getContext();
        String message;

        if ((resultCode == NPConst.RESULT_ERROR_SERVER)
                && (statusCode == HttpStatus.SC_NOT_FOUND)) {
            message = context
                    .getString(R.string.nbpf_str_account_migrate_error_not_found);
        } else {
            message = context
                    .getString(R.string.nbpf_str_error_network,
                               String.valueOf(resultCode) + "-"
                                       + String.valueOf(statusCode));
        }

        // Passes the message to the String overload, which the login-failure and same-id paths
        // also use.
        onError(message);
    }
}
