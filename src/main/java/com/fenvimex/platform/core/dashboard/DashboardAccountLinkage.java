/*
 * Shows a dashboard page with one button per social network and keeps the buttons in step with the
 * player's profile. The constructor wires the login callback, inflates the layout and draws the
 * buttons from the current profile. Later profiles arrive through onReceiveUserProfile. A tap
 * reaches onSnsSelected, which reads from the current profile whether that network is linked. If
 * it is not, the base class's handling runs and, after an SNS login, the login callback asks for
 * confirmation and calls link; if it is, two confirmation dialogs lead to unlink. mType and
 * mUnlink carry the tapped network through these dialogs, and the confirm and finish texts are
 * built from them.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;
import com.fenvimex.platform.social.SocialManager;

import org.apache.http.HttpStatus;

/**
 * Dashboard page that links the player's account to an SNS account, or unlinks a linked one.
 * A linked network's button starts the unlink; the others log in and send the SNS access token
 * to linkageSns.
 */
public class DashboardAccountLinkage extends DashboardAccountBase
        implements NPConnection.OnUserProfileListener {

    /** Buttons, linked labels and account texts, in SnsType order. */
    private static final int[] BUTTON_IDS = { R.id.nbpf_btn_facebook, R.id.nbpf_btn_twitter,
            R.id.nbpf_btn_renren, R.id.nbpf_btn_weibo };
    /**
     * Index i in BUTTON_IDS, LABEL_IDS and TEXT_IDS must refer to the same network, since
     * setupButtons reads all three with one index; reordering one array alone would mix up the
     * networks on screen.
     */
    private static final int[] LABEL_IDS = { R.id.nbpf_label_facebook, R.id.nbpf_label_twitter,
            R.id.nbpf_label_renren, R.id.nbpf_label_weibo };
    private static final int[] TEXT_IDS = { R.id.nbpf_linkage_text_facebook,
            R.id.nbpf_linkage_text_twitter, R.id.nbpf_linkage_text_renren,
            R.id.nbpf_linkage_text_weibo };

    /** The network tapped last, and whether that tap unlinks it. */
    private SocialManager.SnsType mType = null;
    /**
     * Set in onSnsSelected before any dialog opens; getConfirmMessage, getFinishTitle and
     * getFinishMessage read it to choose between the unlink and link strings, so it must match the
     * flow in progress.
     */
    private boolean mUnlink = false;

    public DashboardAccountLinkage(DashboardActivity activity,
                                   IndicatorAdapter indicatorAdapter) {
        super(activity, 3, indicatorAdapter);

        // setupLayout must run before setupButtons, whose findViewById calls need the inflated
        // views; the profile may be null, which draws every network as unlinked.
        setupListener();
        setupLayout();
        setupButtons(FenvimexPlatform.getConnection().getProfile());
    }

    private void setupListener() {
        // Runs when an SNS login completes; it stops the indicator, keeps the SNS name, user name
        // and icon for the dialogs and for link, and sends the link request only after OK in the
        // second confirmation.
        this.mLoginListener = new SocialManager.LoginListener() {
            @Override
            public void onLoginCompleted(final SocialManager manager,
                                         SocialManager.ResultCode resultCode,
                                         SocialManager.UserInfo userInfo) {
                mIndicatorAdapter.stopIndicator();
                Context context = getContext();

                // A failed login shows an error naming the network and stops, so no link request
                // is sent.
                if (resultCode != SocialManager.ResultCode.RESULT_SUCCESS) {
                    onError(context.getString(R.string.nbpf_str_sns_login_error,
                                              SocialManager.getSnsName(context, manager.getType())));
                    return;
                }
                mSnsName = manager.getSnsName();
                // userInfo may be null, in which case the confirmation message is formatted with a
                // null user name.
                mUserName = (userInfo != null) ? userInfo.name : null;
                mSnsIcon = manager.getSnsIcon();

                // The second confirmation names the SNS account that was logged in.
                NPDialog.showYesNoDialog(context, mSnsName,
                        context.getString(R.string.nbpf_str_account_linkage_confirm_message2,
                                          mSnsName, mUserName),
                        new NPDialog.Listener() {
                    @Override
                    public void onClicked(NPDialog.Status status) {
                        if (status == NPDialog.Status.OK) {
                            link(manager);
                        }
                    }
                });
            }
        };
    }

    private void setupLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nbpf_dashboard_account_linkage, null);
        addContentView(view, R.string.nbpf_str_account_linkage_title,
                       R.drawable.nbpf_icon_connect, false, true);

        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this.mOnClickListener);
        }
    }

    /**
     * Marks each network linked or not from the profile; with no profile none is linked.
     */
    private void setupButtons(UserProfile profile) {
        // Without a profile every name stays null, so each account text is set to the empty
        // string.
        String[] names = { null, null, null, null };
        if (profile != null) {
            names = new String[] { profile.facebookName, profile.twitterName,
                                   profile.renrenName, profile.weiboName };
        }
        boolean[] linked = linked(profile);
        boolean any = false;
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            Button button = (Button) findViewById(BUTTON_IDS[i]);
            // A linked network gets the "off" background and a visible label; an unlinked one gets
            // the normal background and an INVISIBLE label, which still keeps its space in the
            // layout.
            button.setBackgroundResource(linked[i] ? R.drawable.nbpf_button_510_80_off_selector
                                                   : R.drawable.nbpf_button_510_80_selector);
            findViewById(LABEL_IDS[i]).setVisibility(linked[i] ? View.VISIBLE : View.INVISIBLE);
            ((TextView) findViewById(TEXT_IDS[i])).setText(linked[i] && names[i] != null ? names[i] : "");
            // any turns true once one network is linked; e.g. with only twitterId set, linked is
            // {false, true, false, false}, any is true and the caution is hidden.
            any |= linked[i];
        }
        // The caution asks for a link while no network is linked.
        findViewById(R.id.nbpf_lbl_caution_login).setVisibility(any ? View.GONE : View.VISIBLE);
    }

    /**
     * Whether each network is linked, in SnsType order; none without a profile.
     */
    private static boolean[] linked(UserProfile profile) {
        // Returns four false values, the array's default, sized by BUTTON_IDS.length so callers
        // can index it exactly as with a profile.
        if (profile == null) {
            return new boolean[BUTTON_IDS.length];
        }
        // A network counts as linked when its id is non-null; the name fields play no part here,
        // so a linked network with a null name shows an empty text.
        return new boolean[] { profile.facebookId != null, profile.twitterId != null,
                               profile.renrenId != null, profile.weiboId != null };
    }

    @Override
    protected void onSnsSelected(final SocialManager manager) {
        mType = manager.getType();
        // The flag comes from the connection's current profile at tap time, not from the buttons
        // as drawn, and is indexed by ordinal, which relies on SnsType order matching the arrays;
        // ordinal 1 reads twitterId.
        mUnlink = linked(FenvimexPlatform.getConnection().getProfile())[mType.ordinal()];
        if (!mUnlink) {
            // For a network not yet linked the base class's handling runs, with mUnlink already
            // false, so getConfirmMessage picks the linking text.
            super.onSnsSelected(manager);
            return;
        }
        // Unlinking asks twice, the first time on the strong button.
        final Context context = getContext();
        // The first dialog gets its text from getConfirmMessage, which with mUnlink true gives the
        // unlinking message; any status other than OK ends the flow with nothing sent.
        NPDialog.showYesNoDialog(context, getConfirmTitle(), getConfirmMessage(),
                R.drawable.nbpf_button_250_70_strong_selector,
                context.getString(R.string.nbpf_str_account_unlinkage), new NPDialog.Listener() {
            @Override
            public void onClicked(NPDialog.Status status) {
                if (status != NPDialog.Status.OK) {
                    return;
                }
                // The second dialog names the network again through getConfirmTitle, and only OK
                // here calls unlink.
                NPDialog.showYesNoDialog(context, getConfirmTitle(),
                        context.getString(R.string.nbpf_str_account_unlinkage_confirm2_message,
                                          getConfirmTitle()),
                        R.drawable.nbpf_button_250_70_strong_selector,
                        context.getString(R.string.nbpf_str_account_unlinkage),
                        new NPDialog.Listener() {
                    @Override
                    public void onClicked(NPDialog.Status status) {
                        if (status == NPDialog.Status.OK) {
                            unlink(manager);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the SNS access token under "person", the way the profile update sends its fields.
     */
    private void link(final SocialManager manager) {
        Context context = getContext();
        // The loading dialog uses mSnsName and mSnsIcon stored by the login callback, so link is
        // only meaningful after that callback has run.
        showLoadingDialog(context.getString(R.string.nbpf_str_account_linkage_loading_title),
                          context.getString(R.string.nbpf_str_account_linkage_loading_message, mSnsName),
                          0, mSnsIcon, false);
        FenvimexPlatform.getConnection().linkageSns(
                UserProfile.toParameter(manager.getAccessToken().toJsonString()),
                new NPConnection.OnSendRequestListener() {
            @Override
            public void onRequestCompleted(NPConnection.ConnectionResult result) {
                // On success the dashboard is asked to refresh the profile before onSuccess; a
                // failure goes to the two-code onError, which tells a conflict apart from other
                // errors.
                if (result.resultCode == NPConst.RESULT_OK) {
                    ((DashboardActivity) getContext()).updateUserProfile();
                    onSuccess();
                } else {
                    onError(result.resultCode, result.statusCode);
                    // The next try starts with a fresh login.
                    manager.logout();
                }
            }
        });
    }

    /**
     * The server takes the network as the prefix of the profile's id field, e.g. "facebook".
     */
    private void unlink(final SocialManager manager) {
        Context context = getContext();
        // getConfirmTitle reads mType, which onSnsSelected set before the dialogs opened.
        String name = getConfirmTitle();
        showLoadingDialog(context.getString(R.string.nbpf_str_account_unlinkage_loading_title),
                          context.getString(R.string.nbpf_str_account_unlinkage_loading_message, name),
                          0, manager.getSnsIcon(), true);
        // Strips the TYPE_ prefix and lowercases with Locale.US so the result does not depend on
        // the device's language; a constant named TYPE_WEIBO would become "weibo".
        String type = mType.name().substring("TYPE_".length()).toLowerCase(java.util.Locale.US);
        FenvimexPlatform.getConnection().unlinkageSns(type, new NPConnection.OnSendRequestListener() {
            @Override
            public void onRequestCompleted(NPConnection.ConnectionResult result) {
                if (result.resultCode == NPConst.RESULT_OK) {
                    ((DashboardActivity) getContext()).updateUserProfile();
                    onSuccess();
                    // Unlike link, the SNS session is logged out only after a successful unlink;
                    // on failure it stays logged in.
                    manager.logout();
                } else {
                    onError(result.resultCode, result.statusCode);
                }
            }
        });
    }

    /**
     * HTTP 409 means the SNS account is linked to another player; anything else shows a network
     * error with a code such as "1-500", meaning resultCode-statusCode.
     */
    private void onError(int resultCode, int statusCode) {
        Context context = getContext();
        if (resultCode == NPConst.RESULT_ERROR_SERVER && statusCode == HttpStatus.SC_CONFLICT) {
            // The conflict text names mSnsName, the network set by the login callback for the link
            // in progress.
            onError(context.getString(R.string.nbpf_str_account_linkage_error_conflict, mSnsName));
        } else {
            // Both codes are joined with a hyphen so they reach the user in one string.
            onError(context.getString(R.string.nbpf_str_error_network,
                                      resultCode + "-" + statusCode));
        }
    }

    /** Fresh profiles from the dashboard redraw the buttons. */
    @Override
    public void onReceiveUserProfile(NPConnection.ConnectionResult result, UserProfile profile) {
        // A failed profile fetch leaves the buttons as they were drawn.
        if (result.resultCode == NPConst.RESULT_OK) {
            setupButtons(profile);
        }
    }

    @Override
    protected String getHelpTitle() {
        return getContext().getString(R.string.nbpf_str_account_linkage_title);
    }

    @Override
    protected String getHelpMessage() {
        return getContext().getString(R.string.nbpf_str_account_linkage_help);
    }

    /** The name of the tapped network. */
    @Override
    protected String getConfirmTitle() {
        // Relies on mType, which is set by onSnsSelected, so the confirm and finish texts are
        // built for the last tapped network.
        return SocialManager.getSnsName(getContext(), mType);
    }

    @Override
    protected String getConfirmMessage() {
        return getContext().getString(mUnlink ? R.string.nbpf_str_account_unlinkage_confirm_message
                                              : R.string.nbpf_str_account_linkage_confirm_message,
                                      getConfirmTitle());
    }

    @Override
    protected String getFinishTitle() {
        // mUnlink is set on every tap, so the finish title and message follow the flow of the last
        // tapped network.
        return getContext().getString(mUnlink ? R.string.nbpf_str_account_unlinkage_finish_title
                                              : R.string.nbpf_str_account_linkage_finish_title);
    }

    @Override
    protected String getFinishMessage() {
        return getContext().getString(mUnlink ? R.string.nbpf_str_account_unlinkage_finish_message
                                              : R.string.nbpf_str_account_linkage_finish_message,
                                      getConfirmTitle());
    }
}
