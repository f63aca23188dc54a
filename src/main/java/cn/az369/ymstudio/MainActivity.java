/*
 * Shows the studio site inside one WebView under a toolbar, with a full-screen notice panel that
 * replaces the page when loading fails. Every navigation passes through Policy and ends in open or
 * navigate, whether it comes from the toolbar, the notice buttons, back, or links in the page.
 * Client watches page starts, history updates and errors. The fields route, failed and partner are
 * shared across these paths. route feeds retry, sharing and saved state, and partner decides which
 * partner-site requests the filter lets through. The WebView is created lazily and is rebuilt
 * through open after it has been detached.
 */
package cn.az369.ymstudio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Notes {
    /**
     * Request code that ties the notebook activity's result back to onActivityResult.
     */
    private static final int EDIT = 72;
    private FrameLayout stage;
    private WebView web;
    private ProgressBar progress;
    private ScrollView problem;
    private TextView explanation;
    private Button back;
    /**
     * Last accepted page address, starting at the home page. start and doUpdateVisitedHistory
     * update it, and retry, sharing and saved state reuse it.
     */
    private String route = "https://studio.example/";
    /**
     * True while the notice panel is showing. It suppresses progress updates, repeat error
     * handling and history tracking until start clears it.
     */
    private boolean failed;
    /**
     * Whether the current main page belongs to the partner site. It is volatile because
     * shouldInterceptRequest reads it on a WebView background thread while the UI thread writes
     * it.
     */
    private volatile boolean partner;
    /**
     * Uptime in ms of the last finger lift on the WebView, or 0 once consumed. It stands in for a
     * gesture flag in the legacy string-based URL callback.
     */
    private long lastGesture;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout bar = row();
        bar.setPadding(dp(4), dp(2), dp(4), dp(2));
        bar.addView(back = btn("返回", false, v -> onBackPressed()), grow());
        bar.addView(btn("首页", false, v -> open("https://studio.example/")), grow());
        bar.addView(btn("策划本", true, v -> notebook()), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.4f));
        bar.addView(btn("分享", false, v -> sendPage()), grow());
        root.addView(bar, MATCH_PARENT, WRAP_CONTENT);
        stage = new FrameLayout(this);
        root.addView(stage, fill());
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        stage.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3)));
        problem = new ScrollView(this);
        problem.setFillViewport(true);
        problem.setBackgroundColor(Brand.PAPER);
        problem.setVisibility(View.GONE);
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(16), dp(20), dp(16), dp(20));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_launcher);
        box.addView(mark, dp(64), dp(64));
        TextView title = text(Brand.NAME, 22, Brand.INK);
        title.setPadding(0, dp(15), 0, dp(10));
        box.addView(title);
        explanation = text("", 16, Brand.INK);
        explanation.setGravity(Gravity.CENTER);
        box.addView(explanation);
        TextView sub = text("离线时仍可使用策划本整理需求", 14, Brand.ACCENT);
        sub.setPadding(0, dp(10), 0, dp(20));
        box.addView(sub);
        LinearLayout buttons = row();
        buttons.addView(btn("重试", true, v -> open(route)), grow());
        buttons.addView(btn("打开策划本", false, v -> notebook()), grow());
        box.addView(buttons, MATCH_PARENT, WRAP_CONTENT);
        problem.addView(box);
        stage.addView(problem, MATCH_PARENT, MATCH_PARENT);
        // A saved route is restored only if Policy still accepts it, and then in its cleaned form.
        // Otherwise the home page default stays.
        if (state != null && Policy.internal(state.getString("route")) != null) route = Policy.internal(state.getString("route"));
        open(route);
    }

    /**
     * Opens the notebook for a result. Only an OK result under EDIT leads to the partner
     * consultation page.
     */
    private void notebook() {
        startActivityForResult(new Intent(this, Notebook.class), EDIT);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // On OK the partner consultation page opens, and the message tells the user the text was
        // copied and should be pasted and checked before submitting.
        if (code == EDIT && result == RESULT_OK) {
            open("https://partner.example/#consult");
            tell("已复制，请在需求栏粘贴并核对后提交");
        }
    }

    /**
     * Shares Policy.shareable(route) rather than the raw route. The dialog offers a system share
     * with the brand name on the first line, a clipboard copy, or cancel.
     */
    private void sendPage() {
        String page = Policy.shareable(route);
        new AlertDialog.Builder(this).setTitle("分享页面").setMessage(page)
            .setPositiveButton("分享", (dialog, which) -> share(Brand.NAME + "\n" + page))
            .setNeutralButton("复制链接", (dialog, which) -> copy(page))
            .setNegativeButton("取消", null).show();
    }

    /**
     * Switches to the notice panel. The WebView is set INVISIBLE rather than GONE, so it keeps its
     * layout. web may be null here after creation failed or after detach.
     */
    private void fail(String reason) {
        failed = true;
        progress.setVisibility(View.GONE);
        explanation.setText(reason);
        problem.setVisibility(View.VISIBLE);
        if (web != null) web.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the screen for a new main-frame load and records the URL as route. It dereferences
     * web, so it may only run once the WebView exists.
     */
    private void start(String url) {
        route = url;
        partner = Policy.partner(url);
        failed = false;
        problem.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Central entry for app-initiated loads. It creates the WebView if none exists and gives up if
     * that fails, then drops any URL Policy rejects.
     */
    private void open(String url) {
        if (web == null && !createWeb()) return;
        String clean = Policy.internal(url);
        if (clean == null) return;
        // Tapping home while an intact home page is already shown only scrolls to the top instead
        // of reloading.
        if (clean.equals(web.getUrl()) && !failed && "https://studio.example/".equals(clean)) {
            web.scrollTo(0, 0);
            return;
        }
        // After a failure, or before the first page, start runs at once so the notice panel clears
        // without waiting for onPageStarted. partner is set before loadUrl so the request filter
        // sees the right value from the first request.
        if (failed || web.getUrl() == null) start(clean);
        partner = Policy.partner(clean);
        web.loadUrl(clean);
    }

    /**
     * Builds and configures the WebView. Any RuntimeException during setup tears down the partial
     * instance, shows the notice panel and returns false, so open stops.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private boolean createWeb() {
        try {
            WebView.setWebContentsDebuggingEnabled(false);
            web = new WebView(this);
            web.setBackgroundColor(Brand.PAPER);
            WebSettings s = web.getSettings();
            // JavaScript and DOM storage are on. File and content access, mixed content, extra
            // windows and automatic popups are off.
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            s.setAllowFileAccessFromFileURLs(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setSupportMultipleWindows(false);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setMediaPlaybackRequiresUserGesture(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
            // The brand suffix is appended to the default agent string, not substituted for it.
            s.setUserAgentString(s.getUserAgentString() + " " + Brand.UA);
            CookieManager.getInstance().setAcceptCookie(true);
            // Cookies are accepted, but third-party cookies are refused for this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setWebViewClient(new Client());
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onProgressChanged(WebView view, int value) {
                    // Progress from a replaced WebView, or while the notice panel shows, is
                    // ignored. At 100 the bar hides.
                    if (view == web && !failed) {
                        progress.setProgress(value);
                        if (value >= 100) progress.setVisibility(View.GONE);
                    }
                }
                // Every web permission request is refused.
                @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            });
            // Records when a touch ends and returns false, so the WebView still handles the event
            // normally.
            web.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    lastGesture = SystemClock.elapsedRealtime();
                return false;
            });
            // Downloads are never started; the user only gets a message.
            web.setDownloadListener((url, agent, disposition, type, size) -> tell("当前应用已安装，请使用站内分享或复制"));
            // Index 0 puts the page beneath the progress bar and notice panel, which were added to
            // stage earlier.
            stage.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            return true;
        } catch (RuntimeException e) {
            detach(false);
            fail("无法启动内置网页，请更新系统 WebView 后重试");
            return false;
        }
    }

    /**
     * Returns true to cancel a main-frame navigation and false to let the WebView load it. Events
     * from a stale WebView are cancelled. Partner pages need a user gesture. If Policy rewrote the
     * URL, the rewritten form loads through open and the original is cancelled.
     */
    private boolean navigate(WebView view, String target, boolean userInitiated) {
        if (web != view) return true;
        String internal = Policy.internal(target);
        if (internal != null) {
            if (Policy.partner(internal) && !userInitiated) return true;
            partner = Policy.partner(internal);
            if (!internal.equals(target)) {
                open(internal);
                return true;
            }
            return false;
        }
        // Outside URLs are always cancelled. A tapped link that Policy.contact accepts gets a
        // confirmation showing the text after the first colon, so "tel:123" shows "123". Other
        // tapped links get a notice, and script-driven ones are cancelled silently.
        if (userInitiated && Policy.contact(target)) {
            boolean phone = target.startsWith("tel:");
            new AlertDialog.Builder(this)
                .setTitle(phone ? "打开拨号界面" : "打开邮件应用")
                .setMessage(target.substring(target.indexOf(':') + 1))
                .setPositiveButton("继续", (dialog, which) -> {
                    // The catch covers devices with no app for the dial or sendto intent.
                    try {
                        startActivity(new Intent(phone ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(target)));
                    } catch (RuntimeException ignored) {
                        tell("未找到可用应用");
                    }
                }).setNegativeButton("取消", null).show();
        } else if (userInitiated) tell("只支持浏览本站内容");
        return true;
    }

    /**
     * Back walks WebView history first, setting partner from the entry being returned to so the
     * filter is right before goBack loads it. With no history, back goes to the home page, and it
     * leaves the activity only from home.
     */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            WebBackForwardList list = web.copyBackForwardList();
            WebHistoryItem previous = list.getItemAtIndex(list.getCurrentIndex() - 1);
            partner = previous != null && Policy.partner(previous.getUrl());
            web.goBack();
        } else if (!"https://studio.example/".equals(route)) open("https://studio.example/");
        else super.onBackPressed();
    }

    /**
     * Only route is saved, and onCreate validates it again on restore.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("route", route);
    }

    /**
     * Nulls web before destroying the old instance, so callbacks from it fail their view == web
     * checks. stopLoading is skipped when crashed is true.
     */
    private void detach(boolean crashed) {
        WebView dead = web;
        web = null;
        if (dead != null) {
            stage.removeView(dead);
            if (!crashed) dead.stopLoading();
            dead.destroy();
        }
    }

    /**
     * The WebView is paused before the activity's own pause handling.
     */
    @Override protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // The WebView is resumed after the activity's own resume handling.
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        // The WebView is destroyed before the activity finishes tearing down.
        detach(false);
        super.onDestroy();
    }

    /**
     * Applies the navigation, request and error rules. Most callbacks first check that the view is
     * still web, so events from a detached instance are ignored.
     */
    private final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A subframe navigation is cancelled if Policy rejects it or it is a partner page.
            // Main-frame navigations go to navigate with the request's own gesture flag.
            if (!request.isForMainFrame()) return Policy.internal(request.getUrl().toString()) == null
                || Policy.partner(request.getUrl().toString());
            return navigate(view, request.getUrl().toString(), request.hasGesture());
        }
        @SuppressWarnings("deprecation")
        @Override public boolean shouldOverrideUrlLoading(WebView view, String target) {
            // A touch lift in the last 1100 ms counts as a gesture. The timestamp is then cleared,
            // so one tap authorizes only one navigation. Lift at 5000 and callback at 5800 counts;
            // callback at 6200 does not.
            boolean gesture = lastGesture != 0 && SystemClock.elapsedRealtime() - lastGesture < 1100;
            lastGesture = 0;
            return navigate(view, target, gesture);
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs for every resource. A request that Policy.request refuses under the current
            // partner flag gets an empty 403 text reply instead of reaching the network.
            if (Policy.request(request.getUrl().toString(), request.isForMainFrame(), partner)) return null;
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (view != web) return;
            // While partner is set, the bare partner root is treated as the consultation anchor
            // address, so start records that as route.
            if (partner && "https://partner.example/".equals(url)) url = "https://partner.example/#consult";
            // A page Policy rejects, or a partner page reached while partner is false, is stopped
            // and replaced by the notice panel. Any other start resets the screen with the cleaned
            // URL.
            if (Policy.internal(url) == null || Policy.partner(url) && !partner) {
                view.stopLoading();
                fail("页面不在可访问范围内，请返回首页");
            } else start(Policy.internal(url));
        }
        @Override public void onPageFinished(WebView view, String url) {
            // Hides the progress bar even if progress never reported 100.
            if (view == web) progress.setVisibility(View.GONE);
        }
        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            // Keeps route and partner in step with each history update the WebView reports, except
            // while the notice panel is up.
            if (view == web && !failed && Policy.internal(url) != null) {
                route = Policy.internal(url);
                partner = Policy.partner(url);
            }
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the first main-frame failure of the active WebView is shown; subresource errors
            // are ignored.
            if (view != web || !request.isForMainFrame() || failed) return;
            // After a non-GET request fails, route becomes home, so Retry opens home rather than
            // reloading the address that request went to.
            if (!"GET".equals(request.getMethod())) route = "https://studio.example/";
            fail("连接中断，请检查网络后重试");
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Non-main-frame responses and codes below 400 are ignored. A 404 gets its own
            // message; any other code of 400 or more gets a generic one.
            if (view != web || !request.isForMainFrame() || response.getStatusCode() < 400) return;
            if (!"GET".equals(request.getMethod())) route = "https://studio.example/";
            fail(response.getStatusCode() == 404 ? "页面没有找到，请返回首页" : "暂时无法打开该页，请稍后重试");
        }
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are always cancelled, never allowed through. The notice panel
            // appears only when the cleaned failing URL equals route; other failing loads are just
            // cancelled.
            handler.cancel();
            if (view == web && route.equals(Policy.internal(error.getUrl())))
                fail("连接验证失败，请检查设备时间和网络");
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After a renderer crash the dead WebView is detached without stopLoading and the
            // notice panel shown; Retry builds a new one through open. True is returned for any
            // view, marking the crash as handled.
            if (web == view) {
                detach(true);
                fail("页面已停止，点击重试可重新打开");
            }
            return true;
        }
    }
}
