/*
 * Drives the dashboard's dialogs and views on the host activity under Robolectric and checks what
 * each one shows and reports. Every listener in the class appends to the shared heard list, so
 * each test's last assertion fixes both the values and their order. The NPDialog test walks the
 * alert, message and yes/no variants, and the indicator test checks that starts and stops nest.
 * The loading dialog is dismissed from its own first animation repeat. The profile and top views
 * get a profile whose photo URL points at server, and the root menu is opened by clicks and closed
 * by selections and an outside touch.
 */
package com.fenvimex.platform.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs and the views a caller can place, on the host activity. */
@RunWith(RobolectricTestRunner.class)
public class DashboardViewsTest extends DashboardTestBase {
    private final List<Object> heard = new ArrayList<Object>();
    /**
     * Adds each status exactly as given, null included, so a cancel that presses no button still
     * leaves an entry.
     */
    private final NPDialog.Listener listener = new NPDialog.Listener() {
        public void onClicked(NPDialog.Status status) {
            heard.add(status);
        }
    };

    private static int visibility(int id) {
        return dialog().findViewById(id).getVisibility();
    }

    @Test
    public void npDialogVariantsReportTheirButtons() throws Exception {
        // Alert variant: Cancel and Close are gone and the dialog cannot be canceled, so tapping
        // OK is the only way out; this gives the first entry, OK.
        NPDialog.showAlertDialog(host, "T", "M", listener);
        assertEquals("M", text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_message));
        assertEquals(View.GONE, visibility(R.id.nbpf_btn_cancel));
        assertEquals(View.GONE, visibility(R.id.nbpf_btn_close));
        assertFalse(shadowOf(dialog()).isCancelable());
        tap(R.id.nbpf_btn_ok);

        // Message variant: OK is gone and the dialog is cancelable; Close gives CLOSE.
        NPDialog.showMessageDialog(host, "T", "M", listener);
        assertEquals(View.GONE, visibility(R.id.nbpf_btn_ok));
        assertTrue(shadowOf(dialog()).isCancelable());
        tap(R.id.nbpf_btn_close);
        NPDialog.showMessageDialog(host, "T", "M", listener);
        // Canceling instead of tapping is expected to reach the listener with a null status, the
        // third entry of heard.
        dialog().cancel();
        settle();

        // Yes/no variant hides Close and Cancel gives CANCEL; the overload with a drawable and
        // label renames OK to "Go" but still reports OK.
        NPDialog.showYesNoDialog(host, "T", "M", listener);
        assertEquals(View.GONE, visibility(R.id.nbpf_btn_close));
        tap(R.id.nbpf_btn_cancel);
        NPDialog.showYesNoDialog(host, "T", "M", R.drawable.nbpf_button_250_70_strong_selector, "Go", listener);
        assertEquals("Go", text(dialog().getWindow().getDecorView(), R.id.nbpf_btn_ok));
        tap(R.id.nbpf_btn_ok);
        TextView extra = new TextView(host);
        // The overload that takes a view adds it directly under nbpf_dialog_view_base, as the
        // parent check shows.
        NPDialog.showYesNoDialog(host, "T", "M", extra, listener);
        assertTrue(extra.getParent() == dialog().findViewById(R.id.nbpf_dialog_view_base));
        tap(R.id.nbpf_btn_cancel);
        // In call order: alert OK, message CLOSE, message cancel (null), yes/no CANCEL, labeled
        // OK, view CANCEL.
        assertEquals(Arrays.<Object>asList(NPDialog.Status.OK, NPDialog.Status.CLOSE, null,
                NPDialog.Status.CANCEL, NPDialog.Status.OK, NPDialog.Status.CANCEL), heard);
    }

    @Test
    public void indicatorCountsNestedStarts() throws Exception {
        IndicatorDialog indicator = new IndicatorDialog(host, true);
        indicator.startIndicator();
        indicator.startIndicator();
        settle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Starts nest like a counter: one stop after two starts leaves one open start, so the
        // indicator stays active and its dialog stays shown.
        indicator.stopIndicator();
        settle();
        assertTrue(indicator.isActive() && shown.isShowing());
        // The second stop ends it; the third, with nothing left to stop, must not reopen it.
        indicator.stopIndicator();
        indicator.stopIndicator();
        settle();
        assertFalse(indicator.isActive() || shown.isShowing());
        indicator.startIndicator();
        // Disabling after a start hides it, and the start that follows does nothing.
        indicator.setEnable(false);
        indicator.startIndicator();
        settle();
        assertFalse(indicator.isActive() || shown.isShowing());
    }

    /** Shows the dialog; its first loop's end closes it. */
    private AccountLoadingDialog loading(boolean cancel) throws Exception {
        // A one-element array, so the listener built before the constructor returns can reach the
        // dialog once it is stored below.
        final Dialog[] self = new Dialog[1];
        AccountLoadingDialog d = new AccountLoadingDialog(host, new AccountLoadingDialog.Listener() {
            public void onAnimationRepeat() {
                // The piece that moves: the bee, or the scissors cutting the line.
                View bee = self[0].findViewById(R.id.nbpf_img_bee);
                View scissors = self[0].findViewById(R.id.nbpf_img_scissors);
                // Whichever of the two images carries an animation is the one playing; the simple
                // name of that animation's class goes into heard.
                heard.add((bee.getAnimation() != null ? bee : scissors).getAnimation().getClass().getSimpleName());
                // Dismissing on the first repeat ends the dialog, which this helper then checks as
                // not showing.
                self[0].dismiss();
            }
        });
        self[0] = d;
        // setCancel chooses the animation: false plays the bee's ParabolaAnimation, true the
        // ScissorsAnimation that cuts the line.
        d.setTitle("T").setMessage("M").setToImage(R.drawable.nbpf_icon_weibo).setCancel(cancel).show();
        settle();
        assertFalse(d.isShowing());
        return d;
    }

    @Test
    public void accountLoadingDialogPlaysMigrateOrCancel() throws Exception {
        AccountLoadingDialog d = loading(false);
        assertEquals(View.VISIBLE, d.findViewById(R.id.nbpf_img_bee).getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.nbpf_img_scissors).getVisibility());
        d = loading(true);
        // With cancel the whole line is hidden and its left piece is shown instead.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.nbpf_img_line).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.nbpf_img_line_left).getVisibility());
        assertEquals(Arrays.<Object>asList("ParabolaAnimation", "ScissorsAnimation"), heard);
    }

    @Test
    public void editProfileViewFillsTheFormAndSendsTheUpdate() throws Exception {
        NPConnection connection = FenvimexPlatform.getConnection();
        DashboardEditProfileView view = new DashboardEditProfileView(host, new IndicatorDialog(host, true));
        host.setContentView(view);
        UserProfile profile = new UserProfile();
        profile.displayName = "Livia";
        profile.aboutMe = "Empress";
        profile.gender = "2";
        profile.photos = server.getUrl() + "images/livia.png";
        // A success result (0, 200) fills the name field, picks the spinner position from gender
        // ("2" gives position 2) and loads the avatar from the server URL.
        view.onReceiveUserProfile(connection.new ConnectionResult(0, 200, "", null), profile);
        settle();
        assertEquals("Livia", ((EditText) view.findViewById(R.id.nbpf_edt_player_name)).getText().toString());
        assertEquals(2, ((Spinner) view.findViewById(R.id.nbpf_spn_player_gender)).getSelectedItemPosition());
        assertTrue(((ImageView) view.findViewById(R.id.nbpf_img_avatar)).getDrawable() instanceof BitmapDrawable);

        ((EditText) view.findViewById(R.id.nbpf_edt_player_name)).setText("Julia");
        // Sends the edited name; the confirmation dialog is checked once things settle.
        view.findViewById(R.id.nbpf_btn_update).performClick();
        settle();
        assertEquals("Your profile was updated.", text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_message));
        // Fetching the profile again shows the server kept the new name and left gender at "2".
        connection.requestUserProfile(null);
        settle();
        assertEquals("Julia", connection.getProfile().displayName);
        assertEquals("2", connection.getProfile().gender);

        // A failing result with a null profile shows the error dialog with both codes joined as
        // (1-500).
        view.onReceiveUserProfile(connection.new ConnectionResult(1, 500, "", null), null);
        assertEquals("Could not reach the server. Please try again later. (1-500)",
                text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_message));
    }

    @Test
    public void topViewShowsTheNotificationAndAvatar() throws Exception {
        DashboardTopView view = new DashboardTopView(host, null);
        UserProfile profile = new UserProfile();
        profile.photos = server.getUrl() + "images/livia.png";
        // Only the photo is set, yet the notification label and its "1 of 4" count are expected to
        // be filled after settling.
        view.onReceiveUserProfile(FenvimexPlatform.getConnection().new ConnectionResult(0, 200, "", null), profile);
        settle();
        assertEquals("he sent you a friend request.", text(view, R.id.nbpf_lbl_notification));
        assertEquals("1 of 4", text(view, R.id.nbpf_lbl_notification_num));
        assertTrue(((ImageView) view.findViewById(R.id.nbpf_img_avatar)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void rootMenuOpensClosesAndReportsTheSelection() throws Exception {
        DashboardRootMenuView menu = new DashboardRootMenuView(host);
        host.setContentView(menu);
        settle();
        menu.initialize();
        // Records each selected id; in this test heard gets entries from selections alone.
        menu.setListener(new DashboardRootMenuView.Listener() {
            public void onMenuSelected(DashboardRootMenuView m, int id) {
                heard.add(id);
            }
        });
        assertTrue(menu.isClosed());
        menu.findViewById(R.id.nbpf_btn_menu_open).performClick();
        settle();
        assertTrue(menu.isOpened());
        // The copies placed for the animation follow the layout: migration, support, ...
        menu.getChildAt(2).performClick();
        settle();
        assertTrue(menu.isClosed());
        menu.findViewById(R.id.nbpf_btn_menu_open).performClick();
        settle();
        // A touch down at (1, 1) while the menu is open closes it without any selection, so heard
        // gets nothing from it.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
        assertTrue(menu.isClosed());
        menu.findViewById(R.id.nbpf_btn_menu_open).performClick();
        settle();
        menu.getChildAt(5).performClick(); // games
        settle();
        // Child 2 reports id 2 and child 5 reports id 6, so the ids do not follow the child index.
        assertEquals(Arrays.<Object>asList(2, 6), heard);
    }
}
