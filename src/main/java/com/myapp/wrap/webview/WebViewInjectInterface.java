/*
 * Bridges pages and native code through one shared instance, using a static activity set by
 * setActivity and whichever web view setWebView bound last. Methods the page calls only capture
 * their arguments and post the real work to the activity's UI thread through runOnUi. Native
 * results travel the other way through callPage, which builds a guarded call to a global page
 * function and evaluates it on the bound view, also on the UI thread. With no activity set, calls
 * in either direction are logged and dropped.
 */
package com.myapp.wrap.webview;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.sdk.QqLogin;
import app.sdk.WXManager;
import app.webview2.MainWebView;
import app.webview2.SystemWebView;

/**
 * The JS bridge added to the web views as "BUFANInterface". Page calls arrive on a binder
 * thread and are handed to the UI thread; results go back to the page's global functions.
 */
public class WebViewInjectInterface {
    private static final String TAG = "WebViewInjectInterface";
    /**
     * Created eagerly and never replaced; the activity is static, while the bound view belongs to
     * this instance.
     */
    public static WebViewInjectInterface instance = new WebViewInjectInterface();
    private static MainActivity activity;
    // Only one of the two is bound at a time
    private MainWebView mainWebView;
    private SystemWebView systemWebView;

    public static void setActivity(MainActivity activity) {
        WebViewInjectInterface.activity = activity;
    }

    /**
     * Binding one kind of view clears the other, so callPage never has two targets.
     */
    public void setWebView(MainWebView webView) {
        mainWebView = webView;
        systemWebView = null;
    }

    public void setWebView(SystemWebView webView) {
        systemWebView = webView;
        mainWebView = null;
    }

    private static void runOnUi(Runnable task) {
        // Reads the static once so the null check and the post use the same reference.
        MainActivity act = activity;
        if (act == null) {
            Log.w(TAG, "no activity, call dropped");
            return;
        }
        act.runOnUiThread(task);
    }

    // Calls the page's global function `name` with the given argument list, if it exists
    private void callPage(final String name, String args) {
        // Example: name onQRCodeResult with args "abc" gives typeof onQRCodeResult === 'function'
        // && onQRCodeResult("abc"), which does nothing when the page lacks that function.
        final String script = "typeof " + name + " === 'function' && " + name + "(" + args + ")";
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The target view is read when the task runs, not when callPage was called; with
                // neither view bound, the script is dropped.
                if (mainWebView != null) {
                    mainWebView.evaluateScript(script);
                } else if (systemWebView != null) {
                    systemWebView.evaluateJs(script);
                }
            }
        });
    }

    // App -> page

    public void onQqLogin(String result) {
        // quote turns the result into a quoted, escaped string literal, so quotes or newlines in
        // it cannot break the script.
        callPage("onQqLogin", JSONObject.quote(result));
    }

    public void onWXLoginResult(String result) {
        callPage("onWXLoginResult", JSONObject.quote(result));
    }

    public void onWXResult() {
        // An empty argument string calls the page function with no arguments.
        callPage("onWXResult", "");
    }

    public void onShareReturn() {
        callPage("onShareReturn", "");
    }

    public void onShareImgReturn() {
        callPage("onShareImgReturn", "");
    }

    public void onShareImgsReturn() {
        callPage("onShareImgsReturn", "");
    }

    public void onQRCodeResult(String text) {
        callPage("onQRCodeResult", JSONObject.quote(text));
    }

    // Page -> app

    @JavascriptInterface
    public void wxLogin() {
        // Page calls arrive off the UI thread, so the SDK call is posted rather than run here.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WXManager.requestLogin();
            }
        });
    }

    @JavascriptInterface
    public void wxShareWebpage(final String title, final String description, final String url,
                               final String scene, final String thumb) {
        // All five strings go to the SDK unchanged; the parameters are final so the posted task
        // can capture them.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WXManager.shareWebpage(title, description, url, scene, thumb);
            }
        });
    }

    @JavascriptInterface
    public void wxShareImage(final String url) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WXManager.startShareImage(url);
            }
        });
    }

    @JavascriptInterface
    public void wxLaunchMiniProgram(final String userName, final String path) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WXManager.launchMiniProgram(userName, path);
            }
        });
    }

    @JavascriptInterface
    public void qqLogin() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                QqLogin.login();
            }
        });
    }

    @JavascriptInterface
    public void scanQRCode() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                activity.openScanQRCode();
            }
        });
    }

    @JavascriptInterface
    public void share(final String text) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // Started for a result with REQUEST_SYSTEM_SHARE, so the activity can tell this
                // share's result apart from others.
                activity.startActivityForResult(Intent.createChooser(intent, "分享"),
                        MainActivity.REQUEST_SYSTEM_SHARE);
            }
        });
    }

    @JavascriptInterface
    public void shareImage(final String url) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Utils.systemShareImg(activity, url);
            }
        });
    }

    @JavascriptInterface
    public void shareImages(String jsonArray) {
        // Parsing happens on the calling thread before anything is posted; for example,
        // ["a.png","b.png"] yields two URLs in that order.
        final List<String> urls = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        } catch (Exception e) {
            // Malformed input is logged, and the call ends without posting anything to the UI
            // thread.
            Log.w(TAG, "shareImages: not a JSON array of URLs", e);
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                activity.systemShareWithPermission(urls);
            }
        });
    }
}
