/*
 * Exercises MainActivity's web screen under Robolectric: URL routing, error and offline pages,
 * JavaScript dialogs, geolocation prompts, icons, injected scripts, the user agent, gestures, pull
 * to refresh, system bars, the drawer and the dropdown menu. Tests fetch the WebViewClient and
 * WebChromeClient the activity installed through Robolectric shadows and call their callbacks
 * directly, in place of a browser engine. Small helpers build main-frame or sub-resource requests,
 * advance the main looper, and replay touch swipes. runTwice evaluates an injected script in Rhino
 * against a minimal fake document.
 */
package com.myapp.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dcloud.ONHJPVKBG.R;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.InjectJSModule;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppRule app = new AppRule();


    /**
     * Builds a GET request for the URL; main marks it as a main-frame load, which the error test
     * relies on to tell page failures from sub-resource failures.
     */
    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Advances the looper 20 ms at a time, 50 times (one second in all), calling computeScroll
     * after each step so a scroller-driven slide such as the drawer's can reach its end.
     */
    static void settle(View v) {
        for (int i = 0; i < 50; i++) {
            idleFor(20);
            v.computeScroll();
        }
    }

    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void linksStayInsideOpenOutsideOrAreBlocked() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // A URL on the app's own host returns false, so the WebView loads it itself.
        assertFalse(c.shouldOverrideUrlLoading(wv, req("https://m.example.com/pay", true)));
        // A URL on this outside https host returns true and is loaded by the activity, with the
        // page it came from sent as the Referer header.
        assertTrue(c.shouldOverrideUrlLoading(wv, req("https://wx.tenpay.com/x?a=1", true)));
        assertEquals("https://wx.tenpay.com/x?a=1", shadowOf(wv).getLastLoadedUrl());
        assertEquals("https://m.example.com/pay", shadowOf(wv).getLastAdditionalHttpHeaders().get("Referer"));
        // Each non-http scheme is taken over and handed to an outside ACTION_VIEW activity with
        // the same URI; the loop pulls one started intent per URL so they line up.
        for (String u : new String[]{"weixin://dl/x", "alipays://p", "tel:10086", "mailto:a@b.c", "baidumap://m", "taobao://t", "qimapi://q"}) {
            assertTrue(u, c.shouldOverrideUrlLoading(wv, req(u, true)));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(wv, req("intent://x#Intent;end", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void mainFrameErrorShowsNoNetPageAndReloadRetries() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // One 500 response is reused: on a sub-resource it leaves the no-network page hidden, and
        // on the main frame the page shows once loading finishes.
        WebResourceResponse r500 = new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null);
        c.onReceivedHttpError(wv, req("https://m.example.com/a.png", false), r500);
        assertEquals(View.GONE, a.mWebViewNoNet.getVisibility());
        c.onReceivedHttpError(wv, req("https://m.example.com/", true), r500);
        c.onPageFinished(wv, "https://m.example.com/");
        assertEquals(View.VISIBLE, a.mWebViewNoNet.getVisibility());
        // Starting a new load hides the page again, and a main-frame DNS error shows it at once,
        // without waiting for onPageFinished.
        c.onPageStarted(wv, "https://m.example.com/", null);
        assertEquals(View.GONE, a.mWebViewNoNet.getVisibility());
        c.onReceivedError(wv, req("https://m.example.com/", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "dns"; }
        });
        assertEquals(View.VISIBLE, a.mWebViewNoNet.getVisibility());
        // The reload count is read first, so the button is checked for adding exactly one call.
        int n = shadowOf(wv).getReloadInvocations();
        a.findViewById(R.id.btn_reload).performClick();
        assertEquals(n + 1, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void lostNetworkShowsNoNetPageWhenAPageFinishes() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the connectivity change sets netState to
        // -1; the no-network page is then checked at the next page finish.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRule.idle();
        assertEquals(-1, a.netState);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://m.example.com/");
        assertEquals(View.VISIBLE, a.mWebViewNoNet.getVisibility());
        // Restoring the saved network info and broadcasting again means the next finish hides the
        // page.
        shadowOf(cm).setActiveNetworkInfo(connected);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRule.idle();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://m.example.com/");
        assertEquals(View.GONE, a.mWebViewNoNet.getVisibility());
    }

    @Test
    public void jsAlertAndConfirmAnswerThePage() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        WebChromeClient cc = shadowOf(wv).getWebChromeClient();
        // got collects the boolean each JsResult reports to its receiver; the expected list shows
        // that cancelled results add nothing to it.
        List<Boolean> got = new ArrayList<>();
        // onJsAlert returns true and shows the activity's own dialog with the page's message; its
        // positive button confirms the result.
        assertTrue(cc.onJsAlert(wv, "u", "hello", new JsResult(r -> got.add(r.getResult()))));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hello", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(cc.onJsConfirm(wv, "u", "sure?", new JsResult(r -> got.add(r.getResult()))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The negative button of a confirm dialog cancels the result instead, so only two trues
        // are collected.
        JsResult no = new JsResult(r -> got.add(r.getResult()));
        assertTrue(cc.onJsConfirm(wv, "u", "sure?", no));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRule.idle();
        assertEquals(Arrays.asList(true, true), got);
        assertTrue(shadowOf(no).wasCancelled());
        // Back or a tap outside the dialog answers the page too
        JsResult back = new JsResult(r -> got.add(r.getResult()));
        assertTrue(cc.onJsConfirm(wv, "u", "sure?", back));
        // Calling cancel() on the dialog must cancel the pending result, for a confirm and for an
        // alert alike.
        ShadowDialog.getLatestDialog().cancel();
        JsResult alertBack = new JsResult(r -> got.add(r.getResult()));
        assertTrue(cc.onJsAlert(wv, "u", "hello", alertBack));
        ShadowDialog.getLatestDialog().cancel();
        AppRule.idle();
        assertTrue(shadowOf(back).wasCancelled());
        assertTrue(shadowOf(alertBack).wasCancelled());
    }

    @Test
    public void pageGetsLocationOnlyWhenTheUserAllowsAndNoPlainHttpScripts() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        // The mixed-content mode is compatibility mode, not always-allow.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, wv.getSettings().getMixedContentMode());
        WebChromeClient cc = shadowOf(wv).getWebChromeClient();
        List<Boolean> got = new ArrayList<>();
        // The callback records only the allow flag that each prompt passes back.
        GeolocationPermissions.Callback page = (origin, allow, retain) -> got.add(allow);
        // Without the location permission, the prompt requests fine location from Android and
        // answers the page with false straight away.
        cc.onGeolocationPermissionsShowPrompt("https://m.example.com", page);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Arrays.asList(false), got);
        // Once the permission is granted, the prompt shows a dialog naming the origin. Its
        // positive button answers true and cancelling answers false, which gives false, true,
        // false in order.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cc.onGeolocationPermissionsShowPrompt("https://m.example.com", page);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("https://m.example.com"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        cc.onGeolocationPermissionsShowPrompt("https://m.example.com", page);
        ShadowDialog.getLatestDialog().cancel();
        AppRule.idle();
        assertEquals(Arrays.asList(false, true, false), got);
    }

    @Test
    public void unknownIconNamesLeaveButtonsWithoutIcon() throws Exception {
        // The first header, footer and drawer entries get an icon name with no matching resource.
        MainActivity a = app.start(c -> {
            c.getJSONObject("header").getJSONArray("left").getJSONObject(0).put("icon", "no_such_icon");
            c.getJSONObject("footer").getJSONArray("list").getJSONObject(0).put("icon", "no_such_icon");
            c.getJSONObject("drawer").getJSONArray("list").getJSONObject(0).put("icon", "no_such_icon");
        });
        // An unknown name leaves the image empty rather than failing. The drawer entry keeps its
        // text, and the untouched second entry still has an icon.
        assertNull(((ImageView) a.findViewById(R.id.btn_bar_left_1)).getDrawable());
        assertNull(((ImageView) a.findViewById(R.id.bottom_nav_icon1)).getDrawable());
        RecyclerView.ViewHolder first = a.mNavList.findViewHolderForAdapterPosition(0);
        assertEquals("Home", ((TextView) first.itemView.findViewById(R.id.bottom_navlist_text)).getText().toString());
        assertNull(((ImageView) first.itemView.findViewById(R.id.bottom_navlist_icon)).getDrawable());
        assertNotNull(((ImageView) a.mNavList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bottom_navlist_icon)).getDrawable());
    }

    @Test
    public void pageFinishInjectsConfiguredJs() throws Exception {
        // The script holds a quote and a space (encoded as +), so matching it after onPageFinished
        // shows the content is URL-decoded before it is evaluated.
        String js = "document.title='a b';";
        MainActivity a = app.start(c -> c.getJSONObject("injectJs").put("open", "1").put("content", URLEncoder.encode(js, "UTF-8")));
        WebView wv = a.webController.systemView;
        WebViewClient c = shadowOf(wv).getWebViewClient();
        c.onPageFinished(wv, "https://m.example.com/");
        assertEquals(js, shadowOf(wv).getLastEvaluatedJavascript());
        // These fields are changed on the loaded config, and the next onPageFinished picks the
        // changes up.
        InjectJSModule m = AppConfig.Instance.injectJs;
        // With quoteJs 1 and type 0, the evaluated script adds a script element whose src is
        // bufanJSURL.
        m.quoteJs = "1";
        m.type = "0";
        m.bufanJSURL = "https://cdn.example.com/b.js";
        c.onPageFinished(wv, "https://m.example.com/");
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("'src', 'https://cdn.example.com/b.js'"));
        // Type 1 takes the script source from url instead.
        m.type = "1";
        m.url = "https://cdn.example.com/u.js";
        c.onPageFinished(wv, "https://m.example.com/");
        // a second injection into the same page must run too
        assertEquals("https://cdn.example.com/u.js,https://cdn.example.com/u.js", runTwice(shadowOf(wv).getLastEvaluatedJavascript()));
    }

    // Runs a script twice in one page whose document records the script elements added to it
    private static String runTwice(String script) {
        try {
            // The fake document's createElement returns objects that store attributes as
            // properties, and its only element collects each appended src. Running the script
            // twice and joining must give two URLs, one per run.
            return Context.toString(Context.enter().evaluateString(Context.getCurrentContext().initStandardObjects(), "var added = [], document = {"
                    + "createElement: function() { return {setAttribute: function(k, v) { this[k] = v; }}; }, getElementsByTagName: function() {"
                    + " return [{appendChild: function(e) { added.push(e.src); }}]; }};" + script + script + "added.join()", "page", 1, null));
        } finally {
            // Every Context.enter needs a matching exit even when evaluation throws, hence the
            // finally.
            Context.exit();
        }
    }

    @Test
    public void userAgentFollowsConfig() throws Exception {
        // The default agent is read from a fresh WebView, so the expected strings follow
        // Robolectric's value rather than a literal.
        String def = new WebView(RuntimeEnvironment.getApplication()).getSettings().getUserAgentString();
        // The shipped config appends " demo/1.0 bufanapp". Type 2 replaces the whole agent with
        // the content plus "bufanapp". With the feature off, only "bufanapp" is appended, with no
        // space.
        assertEquals(def + " demo/1.0 bufanapp", app.start().webController.getUserAgent());
        assertEquals("X/2 bufanapp", app.start(c -> c.getJSONObject("userAgent").put("type", "2").put("content", "X/2 ")).webController.getUserAgent());
        assertEquals(def + "bufanapp", app.start(c -> c.getJSONObject("userAgent").put("open", "0")).webController.getUserAgent());
    }

    /**
     * Sends a down, two moves and an up at y 300, 10 ms apart, going from x=from to x=to, then
     * idles so posted work runs.
     */
    private static void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 300, 0));
        AppRule.idle();
    }

    @Test
    public void swipeFromLeftEdgeGoesBack() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        // A swipe starting at x 10 counts as starting from the left edge; with no history it shows
        // this toast instead of going back.
        swipe(wv, 10, 500);
        assertEquals("已经到达最上层", ShadowToast.getTextOfLatestToast());
        shadowOf(wv).setCanGoBack(true);
        // A swipe starting at x 300 is not an edge swipe, so goBack is not called even with
        // history; the edge swipe that follows calls it once.
        swipe(wv, 300, 800);
        assertEquals(0, shadowOf(wv).getGoBackInvocations());
        swipe(wv, 10, 500);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
    }

    @Test
    public void pullToRefreshReloadsWhenOpen() throws Exception {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        // autoRefresh returns true, and after three seconds of looper time the WebView has been
        // reloaded once.
        assertTrue(a.mWebviewRoot.autoRefresh());
        idleFor(3000);
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // With fresh switched off, the same call leads to no reload.
        MainActivity b = app.start(c -> c.getJSONObject("fresh").put("open", "0"));
        b.mWebviewRoot.autoRefresh();
        idleFor(3000);
        assertEquals(0, shadowOf(b.webController.systemView).getReloadInvocations());
    }

    @Test
    public void systemBarsFollowConfig() throws Exception {
        MainActivity a = app.start();
        View decor = a.getWindow().getDecorView();
        // The shipped config gives a #2f80ed status bar, a visible toolbar, and neither the
        // fullscreen-layout nor the hide-navigation flag.
        assertEquals(Color.parseColor("#2f80ed"), a.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, a.mToolbar.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        // statusBar type 2 together with hideBottom gives a transparent status bar, fullscreen
        // layout, hidden navigation and no toolbar.
        MainActivity b = app.start(c -> {
            c.getJSONObject("statusBar").put("type", "2");
            c.getJSONObject("hideBottom").put("open", "1");
        });
        int flags = b.getWindow().getDecorView().getSystemUiVisibility();
        assertNotEquals(0, flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        assertNotEquals(0, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(Color.TRANSPARENT, b.getWindow().getStatusBarColor());
        assertEquals(View.GONE, b.mToolbar.getVisibility());
    }

    @Test
    public void drawerAndDropdownItemsRunTheirActions() {
        MainActivity a = app.start();
        // The first left header button opens the start drawer; settle lets the slide finish before
        // isDrawerOpen is checked.
        a.findViewById(R.id.btn_bar_left_1).performClick();
        settle(a.mDrawLayout);
        assertTrue(a.mDrawLayout.isDrawerOpen(Gravity.START));
        // The second drawer entry opens the site URL in an outside activity and closes the drawer.
        a.mNavList.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(a.mDrawLayout);
        assertEquals("https://m.example.com/", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.mDrawLayout.isDrawerOpen(Gravity.START));

        // a header button first closes an open drawer
        a.findViewById(R.id.btn_bar_left_1).performClick();
        settle(a.mDrawLayout);
        // With the drawer open, the first tap on the right button only closes it and leaves the
        // menu hidden. A second tap shows the dropdown, anchored to the parent's right edge.
        a.findViewById(R.id.btn_bar_right_1).performClick();
        settle(a.mDrawLayout);
        assertFalse(a.mDrawLayout.isDrawerOpen(Gravity.START));
        assertEquals(View.GONE, a.mMenuView.getVisibility());
        a.findViewById(R.id.btn_bar_right_1).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, a.mMenuView.getVisibility());
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, ((ConstraintLayout.LayoutParams) a.mMenudown.getLayoutParams()).rightToRight);
        // The second dropdown entry reloads the page, and the menu is gone half a second later.
        a.mDownList.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, shadowOf(a.webController.systemView).getReloadInvocations());
        idleFor(500);
        assertEquals(View.GONE, a.mMenuView.getVisibility());
    }
}
