/*
 * Drives the dashboard's Weibo linking and migration pages end to end: a tap on a network button,
 * the confirmation, the user's answer in Weibo's dialog, the server request and the result dialog.
 * Each test opens the dashboard on a page and then chains the helpers. loginWith must come before
 * ok and loadingThen. Any server.answerNext must be queued before the step that sends the request
 * it is meant to answer. The dashboard field holds the activity opened last, and the helpers read
 * its pages from it.
 */
package com.fenvimex.platform.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.SocialManagerInterface;
import com.weibo.net.Weibo;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account pages with Weibo configured (and Facebook not), logging in through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAccountTest extends DashboardTestBase {
    private DashboardActivity dashboard;

    @Before
    public void configureWeibo() {
        // Runs after the base class's @Before, so the platform is already initialized and
        // connected when the social managers get their keys.
        HashMap<Integer, String> keys = new HashMap<Integer, String>();
        keys.put(8, "weibo-key");
        keys.put(9, "weibo-secret");
        keys.put(10, "http://127.0.0.1/callback");
        SocialManagerInterface.initialize(keys);
        Weibo.getInstance().setAccount(7, "augustus");
        // The engine that hears the managers' results is not loaded here.
        SocialManagerInterface.getSocialManager(SocialManager.SnsType.TYPE_WEIBO).setListener(null);
    }

    /**
     * Reads the showing dialog's message. dialog() yields null once the latest dialog is
     * dismissed, so calling this with no dialog up throws.
     */
    private static String message() {
        return text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_message);
    }

    private static String title() {
        return text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_title);
    }

    /** Taps the page's button and OK on the confirmation; the user answers Weibo's dialog. */
    private void loginWith(int button, boolean allow) throws InterruptedException {
        content(dashboard).findViewById(button).performClick();
        tap(R.id.nbpf_btn_ok);
        // The count is taken after the confirmation is accepted, so the wait below ends only when
        // a newer dialog appears.
        int shown = ShadowDialog.getShownDialogs().size();
        Weibo.getInstance().answerAuthorize(allow);
        // The result comes from Weibo's worker thread and brings up the next dialog.
        for (int i = 0; i < 250 && ShadowDialog.getShownDialogs().size() == shown; i++) {
            // The loop polls at most 250 times with 20 ms sleeps, about 5 seconds. If no dialog
            // shows in that time it returns quietly, and the caller's next assertion is what
            // fails. Idling the main looper runs the results that Weibo's thread posted there.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** OK on the dialog shown, without letting the request that follows finish. */
    private void ok() {
        // Only the main looper is idled here, not settle, so the request this OK starts can still
        // be running; loadingThen waits for it.
        dialog().findViewById(R.id.nbpf_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The loading dialog, with the line or the scissors, came up for the server call and made way
     * for the result at the end of its animation's loop.
     */
    private void loadingThen(int line) throws InterruptedException {
        // Lets the request finish and the loading dialog's loop end before the dialogs are
        // inspected.
        settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog loading = null;
        for (Dialog d : shown) {
            // Keeps the last AccountLoadingDialog in the shown list; one must have been shown,
            // since loading is dereferenced right after.
            loading = (d instanceof AccountLoadingDialog) ? d : loading;
        }
        assertFalse(loading.isShowing());
        // The result dialog must come after the loading dialog in the order shown.
        assertTrue(shown.lastIndexOf(dialog()) > shown.lastIndexOf(loading));
        assertEquals(line, loading.findViewById(R.id.nbpf_img_line).getVisibility());
        // The scissors mirror the line through Android's VISIBLE 0 and INVISIBLE 4. Line VISIBLE
        // gives 4 - 0 = 4, so the scissors are INVISIBLE when linking. Line INVISIBLE gives 4 - 4
        // = 0, so the scissors are VISIBLE when unlinking.
        assertEquals(View.INVISIBLE - line, loading.findViewById(R.id.nbpf_img_scissors).getVisibility());
    }

    @Test
    public void linkAndUnlinkANetwork() throws Exception {
        dashboard = openDashboard(2);
        View page = content(dashboard);
        // The login caution shows while no network is linked and is gone once one is.
        assertEquals(View.VISIBLE, page.findViewById(R.id.nbpf_lbl_caution_login).getVisibility());
        loginWith(R.id.nbpf_btn_weibo, true);
        assertEquals("Link the Weibo account augustus to this game account?", message());
        ok();
        loadingThen(View.VISIBLE);
        assertEquals("Linked", title());
        assertEquals("Your Weibo account is now linked.", message());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.nbpf_linkage_icon_weibo).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nbpf_label_weibo).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.nbpf_lbl_caution_login).getVisibility());
        tap(R.id.nbpf_btn_ok);

        // With Weibo linked, the same button now asks to unlink instead of logging in.
        page.findViewById(R.id.nbpf_btn_weibo).performClick();
        assertEquals("Unlink your Weibo account?", message());
        assertEquals("Unlink", text(dialog().getWindow().getDecorView(), R.id.nbpf_btn_ok));
        tap(R.id.nbpf_btn_ok);
        // The Unlink tap is followed by a second dialog, and its OK sends the DELETE request.
        ok();
        loadingThen(View.INVISIBLE);
        assertEquals("Your Weibo account is no longer linked.", message());
        // The server records each request as a "METHOD path" string.
        assertTrue(server.getRequests().contains("DELETE /api/people/@me/@self"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.nbpf_linkage_icon_weibo).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.nbpf_label_weibo).getVisibility());
    }

    @Test
    public void linkageErrors() throws Exception {
        dashboard = openDashboard(2);
        // Facebook was given no keys, so its button fails at once without a confirmation.
        content(dashboard).findViewById(R.id.nbpf_btn_facebook).performClick();
        assertEquals("Could not log in to Facebook.", message());
        tap(R.id.nbpf_btn_ok);
        // allow false is the user declining in Weibo's dialog.
        loginWith(R.id.nbpf_btn_weibo, false);
        assertEquals("Could not log in to Weibo.", message());
        tap(R.id.nbpf_btn_ok);

        loginWith(R.id.nbpf_btn_weibo, true);
        // Queued after the login and before ok, so the 409 answers the link request that ok sends,
        // not an earlier request on that path.
        server.answerNext("people/@me/@self", 1, 409, "", 0);
        ok();
        loadingThen(View.VISIBLE);
        assertEquals("This Weibo account is already linked to another player.", message());
        tap(R.id.nbpf_btn_ok);
        loginWith(R.id.nbpf_btn_weibo, true);
        server.answerNext("people/@me/@self", 1, 500, "", 0);
        ok();
        loadingThen(View.VISIBLE);
        // A 500 gives the generic server error with the status in parentheses.
        assertEquals("Could not reach the server. Please try again later. (1-500)", message());
    }

    @Test
    public void migrateMovesTheDeviceToTheLinkedPlayer() throws Exception {
        // This is the player connected in the base setup, and the Weibo account is linked to it
        // below.
        String first = FenvimexPlatform.getConnection().getFenvimexId();
        dashboard = openDashboard(2);
        loginWith(R.id.nbpf_btn_weibo, true);
        ok();
        loadingThen(View.VISIBLE);
        dashboard.finish();

        // Another device: a new player, who then logs in with the account linked above.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        // A new Android ID and a cleared stored id make connect register a different player, which
        // the inequality below checks.
        host.getSharedPreferences("FENVIMEX_ID", 0).edit().clear().commit();
        FenvimexPlatform.connect(0);
        settle();
        String second = FenvimexPlatform.getConnection().getFenvimexId();
        assertTrue(!first.equals(second));
        // Option 3 opens the migration page; the intent is the one the platform started from the
        // host.
        FenvimexPlatform.launchDashboard(3);
        settle();
        dashboard = openDashboard(shadowOf(host).getNextStartedActivity());
        // On the migration page the confirmation OK inside loginWith is the last tap; the transfer
        // request follows the authorization with no ok step.
        loginWith(R.id.nbpf_btn_weibo, true);
        loadingThen(View.VISIBLE);
        assertEquals("Transfer complete", title());
        // The message names the id being replaced, which is the second player's.
        assertEquals("The transferred data replaced ID " + second + " on this device.", message());
        // Closing the dashboard finds the device on the other player.
        dashboard.finish();
        // The result is handed to the platform directly. The ID check it triggers finds the device
        // now belongs to the first player, and the listener hears that as a logout.
        FenvimexPlatform.onActivityResult(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD, 0, null);
        settle();
        assertTrue(events.contains("logged out"));
    }

    @Test
    public void migrateErrors() throws Exception {
        dashboard = openDashboard(3);
        String id = FenvimexPlatform.getConnection().getFenvimexId();
        content(dashboard).findViewById(R.id.nbpf_btn_help).performClick();
        // The help dialog opens with the current ID.
        assertTrue(message().startsWith("Your current ID is " + id + "."));
        tap(R.id.nbpf_btn_close);
        content(dashboard).findViewById(R.id.nbpf_btn_weibo).performClick();
        assertEquals("The data of ID " + id + " on this device will be replaced. Continue?", message());
        // Cancel leaves the page without logging in.
        tap(R.id.nbpf_btn_cancel);
        // An account nobody linked is linked to this player: nothing moves.
        loginWith(R.id.nbpf_btn_weibo, true);
        loadingThen(View.VISIBLE);
        assertEquals("This social network account is already linked to this player.", message());
        tap(R.id.nbpf_btn_ok);
        // Queued before loginWith, because on this page the migration request follows the
        // authorization directly.
        server.answerNext("people/@me/@self", 1, 404, "", 0);
        loginWith(R.id.nbpf_btn_weibo, true);
        loadingThen(View.VISIBLE);
        assertEquals("No player is linked to this social network account.", message());
        tap(R.id.nbpf_btn_ok);
        server.answerNext("people/@me/@self", 1, 500, "", 0);
        loginWith(R.id.nbpf_btn_weibo, true);
        loadingThen(View.VISIBLE);
        assertEquals("Could not reach the server. Please try again later. (1-500)", message());
    }
}
