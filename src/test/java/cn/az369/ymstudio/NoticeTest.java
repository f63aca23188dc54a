/*
 * Tests the notice MainActivity shows in place of the page when loading fails, and the buttons
 * that recover from it. Failures are fed to the WebView client directly, and each kind is expected
 * to carry its own message. shown() checks that a TextView with the message exists and is also on
 * screen, because after retry the notice is checked as not shown rather than absent. Retry reloads
 * either the current route or the home page, depending on the failure.
 */
package cn.az369.ymstudio;

import android.net.http.SslError;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static cn.az369.ymstudio.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private static boolean shown(MainActivity a, String message) {
        View text = find(a, TextView.class, message);
        return text != null && text.isShown();
    }

    /**
     * A response with the given status code and no headers or body, for onReceivedHttpError.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", null, null);
    }

    /**
     * A main-frame network error on the current route makes the WebView INVISIBLE and shows the
     * notice. 重试 hides the notice and reloads that route. The notice's 打开策划本 button starts
     * Notebook for a result.
     */
    @Test public void aFailureShowsTheNoticeAndRetryReopens() {
        MainActivity a = start().get();
        client(a).doUpdateVisitedHistory(web(a), "https://studio.example/works", false);
        client(a).onReceivedError(web(a), request("https://studio.example/works", true, false, "GET"), null);
        assertTrue(shown(a, "连接中断，请检查网络后重试"));
        assertEquals(View.INVISIBLE, web(a).getVisibility());
        click(a, "重试");
        assertFalse(shown(a, "连接中断，请检查网络后重试"));
        assertEquals("https://studio.example/works", page(a));
        click(a, "打开策划本");
        assertEquals(Notebook.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * A subresource error and a main-frame 200 leave the page visible. A 404 on the route asks the
     * reader to return home. A 500 answering a POST to /form asks them to retry later, and its
     * retry loads the home page, not /form.
     */
    @Test public void eachFailureHasItsMessageAndRoute() {
        MainActivity a = start().get();
        WebViewClient c = client(a);
        c.onReceivedError(web(a), request("https://studio.example/a.png", false, false, "GET"), null);
        c.onReceivedHttpError(web(a), request("https://studio.example/works", true, false, "GET"), status(200));
        assertEquals(View.VISIBLE, web(a).getVisibility());
        c.doUpdateVisitedHistory(web(a), "https://studio.example/works", false);
        c.onReceivedHttpError(web(a), request("https://studio.example/works", true, false, "GET"), status(404));
        assertTrue(shown(a, "页面没有找到，请返回首页"));
        click(a, "重试");
        c.onReceivedHttpError(web(a), request("https://studio.example/form", true, false, "POST"), status(500));
        assertTrue(shown(a, "暂时无法打开该页，请稍后重试"));
        click(a, "重试");
        assertEquals("https://studio.example/", page(a));
    }

    /**
     * Each certificate error is cancelled, so the counter reaches 2. Only the one for the home
     * page, which is the route here, shows the notice; the image's error stays silent.
     */
    @Test public void certificateErrorsAreCancelledAndShownOnlyForTheRoute() {
        MainActivity a = start().get();
        int[] cancelled = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0]++; }
        };
        client(a).onReceivedSslError(web(a), handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://studio.example/a.png"));
        assertFalse(shown(a, "连接验证失败，请检查设备时间和网络"));
        client(a).onReceivedSslError(web(a), handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://studio.example/"));
        assertTrue(shown(a, "连接验证失败，请检查设备时间和网络"));
        assertEquals(2, cancelled[0]);
    }

    /**
     * onRenderProcessGone returning true reports the crash as handled. The dead WebView is
     * destroyed, and retry builds a new one that loads the home page. A partner page then started
     * in the new WebView without a tap shows the out-of-range notice.
     */
    @Test public void aRendererCrashRebuildsTheWebViewOnRetry() {
        MainActivity a = start().get();
        WebView dead = web(a);
        assertTrue(client(a).onRenderProcessGone(dead, null));
        assertTrue(shown(a, "页面已停止，点击重试可重新打开"));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        click(a, "重试");
        assertNotSame(dead, web(a));
        assertEquals("https://studio.example/", page(a));
        client(a).onPageStarted(web(a), "https://partner.example/", null);
        assertTrue(shown(a, "页面不在可访问范围内，请返回首页"));
    }

    /**
     * A download start only shows a toast and starts no activity. The permission request is
     * denied, and calling grant fails the test.
     */
    @Test public void downloadsAndPermissionsAreRefused() {
        MainActivity a = start().get();
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://studio.example/a.apk", "", "", "", 1);
        assertEquals("当前应用已安装，请使用站内分享或复制", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        boolean[] denied = {false};
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public android.net.Uri getOrigin() { return null; }
            public String[] getResources() { return new String[0]; }
            public void grant(String[] resources) { fail(); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }
}
