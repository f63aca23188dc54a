/*
 * Robolectric tests that drive MainActivity through its WebView client and on-screen buttons, and
 * check what it loads, shows and starts. Each test starts the activity with Screen.start and feeds
 * navigation events straight into the client the WebView holds. It reads the results from the
 * shadow WebView's last loaded page, the latest dialog and toast, the clipboard and the next
 * started activity. Order matters inside a test: doUpdateVisitedHistory sets the route that
 * sharing, back and recreation work from. A tapped partner link must come before partner
 * subresources are let through.
 */
package cn.az369.ymstudio;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.az369.ymstudio.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The most recently shown dialog, or null if none has been shown yet;
     * linksLoadInSiteAndOfferContacts relies on null to prove that a gestureless contact link
     * opened no dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Clicks the dialog button given by which, such as BUTTON_POSITIVE. It then idles the main
     * looper so that work the click posts, such as starting an activity, has run before the next
     * assertion.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The route is reported with a query and fragment, and the dialog and both outputs use only
     * the part before "?": "…/works?from=app#top" becomes "…/works". The shared text is a first
     * line, a newline and that address, while the neutral button copies the address alone.
     */
    @Test public void sharesTheCleanPageAndCopiesIt() {
        MainActivity a = start().get();
        client(a).doUpdateVisitedHistory(web(a), "https://studio.example/works?from=app#top", false);
        click(a, "分享");
        assertEquals("https://studio.example/works", shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Notes.share wraps the send intent in a chooser, so the ACTION_SEND intent is read back
        // from the chooser's EXTRA_INTENT extra.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("示例工作室\nhttps://studio.example/works", send.getStringExtra(Intent.EXTRA_TEXT));
        click(a, "分享");
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://studio.example/works",
            a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * shouldOverrideUrlLoading returning false lets the WebView load the address itself, and true
     * means the activity handled it. A site link without a gesture loads in place. A tapped http
     * link with a mixed-case host is overridden and reloaded in the clean https form that
     * Policy.internal gives.
     */
    @Test public void linksLoadInSiteAndOfferContacts() {
        MainActivity a = start().get();
        WebViewClient c = client(a);
        assertFalse(c.shouldOverrideUrlLoading(web(a), link("https://studio.example/works", false)));
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("http://Studio.Example/works", true)));
        assertEquals("https://studio.example/works", page(a));
        // Off-site links are refused whether tapped or not. Only the tapped one shows a toast, so
        // the count is still 1 after the second, gestureless attempt.
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("https://elsewhere.example/", true)));
        assertEquals("只支持浏览本站内容", ShadowToast.getTextOfLatestToast());
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("https://elsewhere.example/", false)));
        assertEquals(1, ShadowToast.shownToastCount());
        // A contact link without a gesture is swallowed with no dialog. With a gesture, a dialog
        // shows what follows "tel:", and its positive button starts ACTION_DIAL; a mail link
        // starts ACTION_SENDTO the same way.
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("tel:123", false)));
        assertNull(dialog());
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("tel:123", true)));
        assertEquals("打开拨号界面", shadowOf(dialog()).getTitle().toString());
        assertEquals("123", shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("mailto:hi@studio.example", true)));
        assertEquals("打开邮件应用", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
    }

    /**
     * A null response means the WebView fetches the request normally. Partner subresources get a
     * 403 until a partner page is opened by a tapped main-frame link. Studio resources always
     * pass, and a gestureless partner link is refused.
     */
    @Test public void partnerPagesNeedAGestureAndSetTheFilter() {
        MainActivity a = start().get();
        WebViewClient c = client(a);
        String partner = "https://partner.example/assets/form.js";
        assertEquals(403, c.shouldInterceptRequest(web(a), request(partner, false, false, "GET")).getStatusCode());
        assertNull(c.shouldInterceptRequest(web(a), request("https://studio.example/app.js", false, false, "GET")));
        assertTrue(c.shouldOverrideUrlLoading(web(a), link("https://partner.example/", false)));
        assertFalse(c.shouldOverrideUrlLoading(web(a), link("https://partner.example/", true)));
        assertNull(c.shouldInterceptRequest(web(a), request(partner, false, false, "GET")));
        // Even with a gesture, a partner navigation that is not for the main frame is still
        // overridden.
        assertTrue(c.shouldOverrideUrlLoading(web(a), request("https://partner.example/", false, true, "GET")));
    }

    /**
     * Back first steps through WebView history, then loads the home page from an inner route with
     * no history, then finishes the activity from the home page.
     */
    @Test public void backWalksHistoryThenGoesHomeThenLeaves() {
        MainActivity a = start().get();
        shadowOf(web(a)).pushEntryToHistory("https://studio.example/");
        shadowOf(web(a)).pushEntryToHistory("https://partner.example/#consult");
        // Reporting the partner page as the current route is what lets its stylesheet through in
        // the next line. Going back to the studio page takes that away, so the same request gets a
        // response.
        client(a).doUpdateVisitedHistory(web(a), "https://partner.example/#consult", false);
        assertNull(client(a).shouldInterceptRequest(web(a), request("https://partner.example/a.css", false, false, "GET")));
        click(a, "返回");
        assertEquals("https://studio.example/", web(a).getUrl());
        assertNotNull(client(a).shouldInterceptRequest(web(a), request("https://partner.example/a.css", false, false, "GET")));
        client(a).doUpdateVisitedHistory(web(a), "https://studio.example/works", false);
        shadowOf(web(a)).setCanGoBack(false);
        click(a, "返回");
        assertEquals("https://studio.example/", page(a));
        client(a).doUpdateVisitedHistory(web(a), "https://studio.example/", false);
        assertFalse(a.isFinishing());
        click(a, "返回");
        assertTrue(a.isFinishing());
    }

    /**
     * The route reported before recreate() is the page the recreated activity's WebView loads.
     */
    @Test public void theRouteSurvivesRecreation() {
        ActivityController<MainActivity> controller = start();
        client(controller.get()).doUpdateVisitedHistory(web(controller.get()), "https://studio.example/works", false);
        assertEquals("https://studio.example/works", page(controller.recreate().get()));
    }
}
