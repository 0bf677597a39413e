/*
 * Opens the dashboard on the games list, the support form and the FAQ, with the server serving the
 * games and FAQ documents and taking tickets. Each test drives a page's buttons and checks the
 * intents started, the dialogs shown and the requests sent. Failures are forced by queueing an
 * answer with server.answerNext before the page opens. Activities registered on the package
 * manager's shadow decide whether a listed game shows Play or Install.
 */
package com.fenvimex.platform.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The games list, the support form and the FAQ, against the server stand-in's documents. */
@RunWith(RobolectricTestRunner.class)
public class DashboardPagesTest extends DashboardTestBase {
    private static String message() {
        return text(dialog().getWindow().getDecorView(), R.id.nbpf_dialog_message);
    }

    @Test
    public void gamesListPlaysOrInstallsOtherGames() throws Exception {
        // Option 1 opens the games list.
        DashboardGamesView page = (DashboardGamesView) content(openDashboard(1));
        // The document lists caesar (this app) and legion.
        assertEquals(1, page.mGameViewList.size());
        // The single entry is the other game; the running app's own entry is not listed.
        Button action = (Button) page.mGameViewList.get(0).findViewById(R.id.nbpf_games_item_action);
        assertEquals("Install", action.getText().toString());
        action.performClick();
        // The game is not installed, so the button opens its store page through a market URI.
        assertEquals("market://details?id=com.fenvimex.legion",
                shadowOf(host).getNextStartedActivity().getDataString());

        ShadowPackageManager pm = shadowOf(host.getPackageManager());
        ComponentName main = new ComponentName("com.fenvimex.legion", "com.fenvimex.legion.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on the package's activity makes the game launchable; the page is
        // reopened so the list reads it again.
        pm.addIntentFilterForActivity(main, launcher);
        page = (DashboardGamesView) content(openDashboard(1));
        action = (Button) page.mGameViewList.get(0).findViewById(R.id.nbpf_games_item_action);
        assertEquals("Play", action.getText().toString());
        action.performClick();
        // Play starts that launcher activity itself.
        assertEquals(main, shadowOf(host).getNextStartedActivity().getComponent());
    }

    @Test
    public void gameWithoutLauncherOpensItsStoreAndWithoutMarketNothing() throws Exception {
        // An activity with no launcher filter still shows Play, but tapping it falls back to the
        // store page.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.fenvimex.legion", "com.fenvimex.legion.Main"));
        DashboardGamesView page = (DashboardGamesView) content(openDashboard(1));
        Button action = (Button) page.mGameViewList.get(0).findViewById(R.id.nbpf_games_item_action);
        assertEquals("Play", action.getText().toString());
        action.performClick();
        assertEquals("market://details?id=com.fenvimex.legion",
                shadowOf(host).getNextStartedActivity().getDataString());

        // Under the Amazon store type the same package shows Install, and tapping it starts no
        // activity.
        config.setStoreType(NPConst.StoreType.amazon);
        page = (DashboardGamesView) content(openDashboard(1));
        action = (Button) page.mGameViewList.get(0).findViewById(R.id.nbpf_games_item_action);
        assertEquals("Install", action.getText().toString());
        action.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void gamesListErrorShowsTextAndDialog() throws Exception {
        // A 404 on the games document shows the same text on the page and in a dialog.
        server.answerNext("apps/common_en_001.xml", 1, 404, "", 0);
        DashboardGamesView page = (DashboardGamesView) content(openDashboard(1));
        assertEquals("The game list is not available right now.", text(page, R.id.nbpf_games_error));
        assertEquals("The game list is not available right now.", message());
    }

    @Test
    public void supportFormChecksAllFieldsAndSendsTheTicket() throws Exception {
        // Option 4 opens the FAQ, and its contact button swaps in the support form.
        DashboardActivity dashboard = openDashboard(4);
        content(dashboard).findViewById(R.id.nbpf_btn_contact).performClick();
        settle();
        DashboardSupportView page = (DashboardSupportView) content(dashboard);
        assertEquals(2, page.getContentId());
        page.findViewById(R.id.nbpf_btn_submit).performClick();
        // An empty submit lists every missing field, one per line, and sends nothing.
        assertEquals("Category is required.\nE-mail is required.\nMessage is required.", message());
        tap(R.id.nbpf_btn_ok);

        Spinner category = (Spinner) page.findViewById(R.id.nbpf_spn_category);
        EditText email = (EditText) page.findViewById(R.id.nbpf_edt_email);
        EditText content = (EditText) page.findViewById(R.id.nbpf_edt_content);
        // Position 3 of the category spinner is sent as bug, as the ticket check below shows.
        category.setSelection(3);
        email.setText("a@b.c");
        content.setText("It crashes");
        // The first send fails, and the form keeps what was typed.
        server.answerNext("support/tickets", 1, 500, "", 0);
        page.findViewById(R.id.nbpf_btn_submit).performClick();
        settle();
        assertEquals("Your message could not be sent. Please try again later.", message());
        assertEquals("a@b.c", email.getText().toString());
        tap(R.id.nbpf_btn_ok);

        // The second submit reuses the fields kept after the failure and reaches the server.
        page.findViewById(R.id.nbpf_btn_submit).performClick();
        settle();
        assertEquals("Your message was sent. We will reply by e-mail.", message());
        String ticket = server.getTickets().get(0);
        assertTrue(ticket, ticket.contains("bug") && ticket.contains("a@b.c") && ticket.contains("It crashes"));
        // After a successful send the category returns to its first entry and the message is
        // cleared.
        assertEquals(0, category.getSelectedItemPosition());
        assertEquals("", content.getText().toString());
    }

    @Test
    public void faqShowsBothDocumentsAndOpensOneAnswerAtATime() throws Exception {
        DashboardFaqView page = (DashboardFaqView) content(openDashboard(4));
        // Both documents load: the inner layout has 3 children and the list holds 4 questions.
        assertEquals(3, page.mFaqInner.getChildCount());
        assertEquals(4, page.mQaViewList.size());
        DashboardFaqView.QaView first = page.mQaViewList.get(0);
        DashboardFaqView.QaView second = page.mQaViewList.get(1);
        assertFalse(first.isOpen());
        first.findViewById(R.id.nbpf_faq_item_question_button).performClick();
        settle();
        assertTrue(first.isOpen());
        // Opening a second answer closes the one that was open.
        second.findViewById(R.id.nbpf_faq_item_question_button).performClick();
        settle();
        assertTrue(second.isOpen());
        assertFalse(first.isOpen());
        // The heights stay recorded after closing, and the open height is the larger.
        assertTrue(first.getOpenedHeight() > first.getClosedHeight());
    }

    @Test
    public void faqErrorShowsTextAndDialog() throws Exception {
        // With the common FAQ off, only this game's document is requested, so its 404 alone brings
        // up the error.
        config.setEnableFaqCommon(false);
        server.answerNext("faq/caesar_en_001.xml", 1, 404, "", 0);
        DashboardFaqView page = (DashboardFaqView) content(openDashboard(4));
        assertEquals("The FAQ is not available right now.", text(page, R.id.nbpf_faq_error));
        assertEquals("The FAQ is not available right now.", message());
        // The common document is never fetched.
        assertFalse(server.getRequests().contains("GET /faq/common_en_001.xml"));
    }
}
