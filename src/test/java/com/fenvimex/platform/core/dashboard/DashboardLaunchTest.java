/*
 * Checks how launchDashboard, the dashboard activity and onActivityResult work together with the
 * platform's ID check. Each launch and each close sends a POST to people/@me/@self. A changed or
 * failed answer turns the launch into a logout or opens nothing, and the listener's events record
 * each step. launch and close play the game's side of that round trip, and idChecks counts the
 * checks in the server's request log. Other tests cover the header's profile, the empty page after
 * a failed profile, and tab history across back keys and recreation.
 */
package com.fenvimex.platform.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardLaunchTest extends DashboardTestBase {
    /** launchDashboard(option) as the game calls it; null when no dashboard was started. */
    private DashboardActivity launch(int option) throws InterruptedException {
        FenvimexPlatform.launchDashboard(option);
        settle();
        // The activity starts only after the ID check, so the intent is read after settle; when
        // none was started this is null.
        Intent started = shadowOf(host).getNextStartedActivity();
        return started == null ? null : openDashboard(started);
    }

    private void close(DashboardActivity dashboard) throws InterruptedException {
        dashboard.findViewById(R.id.nbpf_btn_close).performClick();
        assertTrue(dashboard.isFinishing());
        // The dashboard's result is handed to the platform with RESULT_CANCELED, as the host
        // activity would pass it on; settle then lets the closing ID check finish.
        FenvimexPlatform.onActivityResult(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD,
                Activity.RESULT_CANCELED, null);
        settle();
    }

    private int idChecks() {
        int n = 0;
        for (String r : server.getRequests()) {
            // Only ID checks are counted, matched against the log's "METHOD path" entries.
            n += r.equals("POST /api/people/@me/@self") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachOptionOpensItsScreenBetweenTwoIdChecks() throws Exception {
        // Indexed by launch option: 0 and 1 open the games list, 2 the linkage page, 3 migration
        // and 4 the FAQ.
        Class<?>[] screens = { DashboardGamesView.class, DashboardGamesView.class,
                DashboardAccountLinkage.class, DashboardAccountMigrate.class, DashboardFaqView.class };
        for (int option = 0; option < 5; option++) {
            int checks = idChecks();
            DashboardActivity dashboard = launch(option);
            assertEquals(screens[option], content(dashboard).getClass());
            assertEquals(View.VISIBLE, dashboard.findViewById(R.id.nbpf_base_game).getVisibility());
            close(dashboard);
            // Each option adds one check at launch and one at close.
            assertEquals(checks + 2, idChecks());
        }
        // With the game list disabled, options 0 and 1 fall back to the linkage page and the game
        // tab is hidden.
        config.setEnableGameList(false);
        for (int option = 0; option < 2; option++) {
            DashboardActivity dashboard = launch(option);
            assertEquals(DashboardAccountLinkage.class, content(dashboard).getClass());
            assertEquals(View.GONE, dashboard.findViewById(R.id.nbpf_base_game).getVisibility());
            close(dashboard);
        }
        List<String> expected = new ArrayList<String>(Arrays.asList("connect 0"));
        // The 5 launches of the first loop and the 2 of the second give 7 open/close pairs after
        // the single connect.
        for (int i = 0; i < 7; i++) {
            expected.addAll(Arrays.asList("opened 0", "closed"));
        }
        assertEquals(expected, events);
    }

    /** The server's answer naming another player for this device. */
    private static String person(String id) {
        // Only the person id varies; the other fields are constant.
        return "{\"status\":\"200\",\"person\":{\"id\":\"" + id
                + "\"},\"signature\":\"s\",\"registered\":\"r\",\"language\":\"en\"}";
    }

    @Test
    public void changedIdIsALogoutAndFailedCheckOpensNothing() throws Exception {
        DashboardActivity dashboard = launch(0);
        // Queued after the launch, so it answers the check made on close, and id 43 differs from
        // the device's player.
        server.answerNext("people/@me/@self", 1, 200, person("43"), 0);
        close(dashboard);
        // The device's id is now 43, and the server names the real player again.
        assertNull(launch(0));
        // A 500 on the launch check starts no dashboard; the listener hears opened with result 1
        // instead.
        server.answerNext("people/@me/@self", 1, 500, "down", 0);
        assertNull(launch(0));
        // Each changed id adds a logout, and the failed check reports opened 1.
        assertEquals(Arrays.asList("connect 0", "opened 0", "closed", "logged out", "logged out",
                "opened 1"), events);
    }

    @Test
    public void shutdownDuringTheIdCheckOpensNothing() throws Exception {
        FenvimexPlatform.launchDashboard(0);
        // Shutdown comes before settle, while the launch's ID check is still pending.
        FenvimexPlatform.shutdown();
        settle();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void headerShowsTheProfileAndBlanksWhenItFails() throws Exception {
        NPConnection connection = FenvimexPlatform.getConnection();
        UserProfile profile = new UserProfile();
        profile.displayName = "Marcus";
        // The profile name and a Weibo link are set through the connection before the dashboard
        // opens, so the header shows them on its first load.
        connection.updateUserProfile(profile, null);
        // The server links an SNS token it does not know to the player who logs in with it.
        List<NameValuePair> login = new ArrayList<NameValuePair>();
        login.add(new BasicNameValuePair("login", "{\"weiboToken\":\"w1\"}"));
        // The server has not seen this token, so it links the token to the player logging in with
        // it.
        connection.migrateBySns(login, null);
        settle();

        DashboardActivity dashboard = openDashboard(0);
        assertEquals("Welcome, Marcus", text(dashboard, R.id.nbpf_lbl_welcome));
        assertEquals("ID: " + connection.getFenvimexId(), text(dashboard, R.id.nbpf_lbl_id));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.nbpf_linkage_icon_weibo).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.nbpf_linkage_icon_facebook).getVisibility());

        // The next profile request fails, and the welcome and ID labels are blanked and the link
        // icon hidden rather than keeping the old values.
        server.answerNext("people/@me/@self", 1, 500, "down", 0);
        dashboard.updateUserProfile();
        settle();
        assertEquals("", text(dashboard, R.id.nbpf_lbl_welcome));
        assertEquals("", text(dashboard, R.id.nbpf_lbl_id));
        assertEquals(View.GONE, dashboard.findViewById(R.id.nbpf_linkage_icon_weibo).getVisibility());
    }

    @Test
    public void failedProfileAtOpenShowsTheErrorAndNoPage() throws Exception {
        server.answerNext("people/@me/@self", 1, 500, "down", 0);
        DashboardActivity dashboard = openDashboard(2);
        // A profile that fails at open leaves the content base with no page.
        assertEquals(0, ((android.view.ViewGroup) dashboard.findViewById(R.id.nbpf_content_base)).getChildCount());
        assertEquals("Could not reach the server. Please try again later. (1-500)",
                text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_message));
    }

    @Test
    public void tabsBackHistoryMenuKeyAndSavedState() throws Exception {
        DashboardActivity dashboard = openDashboard(0);
        dashboard.findViewById(R.id.nbpf_btn_linkage).performClick();
        settle();
        assertEquals(DashboardAccountLinkage.class, content(dashboard).getClass());
        // The selected tab's label uses the button font colour and the others the off colour.
        int on = dashboard.getResources().getColor(R.color.nbpf_color_button_font);
        int off = dashboard.getResources().getColor(R.color.nbpf_color_button_off_font);
        assertEquals(on, ((TextView) dashboard.findViewById(R.id.nbpf_label_linkage)).getCurrentTextColor());
        assertEquals(off, ((TextView) dashboard.findViewById(R.id.nbpf_label_game)).getCurrentTextColor());
        dashboard.findViewById(R.id.nbpf_btn_migration).performClick();
        settle();
        assertEquals(DashboardAccountMigrate.class, content(dashboard).getClass());
        // The menu key is not handled, so onKeyDown returns false.
        assertFalse(dashboard.onKeyDown(KeyEvent.KEYCODE_MENU, null));

        // Back returns to the previous page, the linkage page, instead of closing.
        assertTrue(dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        settle();
        assertEquals(DashboardAccountLinkage.class, content(dashboard).getClass());

        // Recreation keeps the page on show, the tab colour and the history; the next back goes to
        // the games list.
        controller.recreate();
        settle();
        dashboard = controller.get();
        assertEquals(DashboardAccountLinkage.class, content(dashboard).getClass());
        assertEquals(on, ((TextView) dashboard.findViewById(R.id.nbpf_label_linkage)).getCurrentTextColor());
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        settle();
        assertEquals(DashboardGamesView.class, content(dashboard).getClass());
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // With no history left, back finishes the activity.
        assertTrue(dashboard.isFinishing());
    }
}
