/*
 * Test helpers: start the app as the launcher does, find its views and WebView, click by text,
 * and build the WebView's requests.
 */
package cn.az369.ymstudio;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

final class Screen {
    /**
     * Builds MainActivity through create, start, resume and visible, as a launch would. The
     * controller is returned so that tests can recreate the activity.
     */
    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static View find(Activity a, Class<?> type, String text) {
        return find(a.getWindow().getDecorView(), type, text);
    }

    /**
     * Searches depth-first with children in order and returns the first match. With text given,
     * the view is cast to TextView, so text must be null unless type is TextView or a subclass
     * such as Button or EditText.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing label, or its nearest clickable parent, as a touch would. */
    static void click(Activity a, String label) {
        // If no view shows label, view is null and the loop throws NullPointerException. Otherwise
        // it climbs to the first clickable ancestor, such as a Notebook note item around its name.
        View view = find(a, TextView.class, label);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * The first WebView in the tree; after a renderer crash this finds the replacement.
     */
    static WebView web(Activity a) {
        return (WebView) find(a, WebView.class, null);
    }

    /**
     * The client the activity set, taken from the shadow so tests can call its callbacks directly.
     */
    static WebViewClient client(Activity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    /**
     * The last URL passed to loadUrl, which history updates alone do not change.
     */
    static String page(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /**
     * A request stub with fixed answers: it is never a redirect and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A main-frame GET, the shape of a link navigation.
     */
    static WebResourceRequest link(String url, boolean gesture) {
        return request(url, true, gesture, "GET");
    }
}
