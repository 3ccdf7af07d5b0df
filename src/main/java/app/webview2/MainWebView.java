/*
 * Hosts the app's pages in an X5 WebView. The constructor applies the settings, points the shared
 * JavaScript bridge at this view, adds the view to the given root and passes touches on to the
 * activity's gesture handling. The page client drives the optional progress bar and loading
 * indicator, sends main-frame failures to the activity, injects configured scripts after each
 * finished page and hands non-HTTP URLs to other apps. The chrome client runs file choosing, JS
 * dialogs, geolocation prompts and fullscreen video through MainActivity. State that the callbacks
 * and the activity share sits in public fields: the referer, the pending file-chooser callback and
 * the current fullscreen view with its callback.
 */
package app.webview2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.InjectJSModule;
import com.myapp.wrap.config.ZoomModule;
import com.myapp.wrap.webview.WebViewInjectInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.jingbin.progress.WebProgress;

public class MainWebView extends WebView {
    /**
     * One shared instance, used as the layout params each time a fullscreen custom view is added
     * to the activity's root.
     */
    public static final ViewGroup.LayoutParams FULLSCREEN_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Non-null exactly while a fullscreen custom view is shown; onShowCustomView and
     * onHideCustomView use it as their guard.
     */
    public View customView;
    public IX5WebChromeClient.CustomViewCallback customViewCallback;
    public MainActivity activity;
    /**
     * The last http(s) URL seen by shouldOverrideUrlLoading; null until the first such navigation.
     */
    public String referer = null;
    /**
     * Pending callback stored by onShowFileChooser; handleFileChooserResult delivers to it once
     * and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public MainWebView(ViewGroup rootView, MainActivity activity) {
        super(activity);
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);  //支持透明背景
        this.activity = activity;
        // pageClient is an instance field, so its initializer runs right after super() returns and
        // the field is already non-null here.
        this.setWebViewClient(pageClient);
        // Must come after this.activity is assigned, because initSettings creates the cookie sync
        // manager and its dialogs from that activity.
        this.initSettings();

        WebViewInjectInterface.instance.setWebView(this);
        // Page scripts reach the shared bridge object under the global name BUFANInterface.
        this.addJavascriptInterface(WebViewInjectInterface.instance, "BUFANInterface");
        this.getView().setClickable(true);
        this.getView().setFocusable(true);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(this);
        // The listener returns false, so the touch is never consumed. The WebView still scrolls
        // and clicks, and the activity only observes the event.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                activity.onGestureTouchEvent(motionEvent);
                return false;
            }
        });
    }

    /**
     * Returning false from shouldOverrideUrlLoading lets the WebView load the URL, and returning
     * true stops it. The other callbacks update the loading UI and the activity's no-network
     * state.
     */
    public WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView webView, String pageURL, Bitmap bitmap) {
            Log.d("X5WebView", "onPageStarted:" + pageURL);
            // The bar is reset to 0 on each page start, and onProgressChanged then moves it
            // forward.
            if (progressView != null) {
                progressView.show();
                progressView.setWebProgress(0);
            }
            if (loadingIndicator != null) {
                loadingIndicator.smoothToShow();
            }

            // Clears the activity's no-network state for the new load. The error callbacks below
            // call forceShowNonet again if the main frame fails.
            activity.forceShow = false;
            activity.setNoNetShow(false);
            super.onPageStarted(webView, pageURL, bitmap);
        }

        @Override
        public void onPageFinished(WebView webview, String pageURL) {
            Log.d("X5WebView", "onPageFinished:" + pageURL);

            if (progressView != null) {
                progressView.hide();
            }

            if (loadingIndicator != null) {
                loadingIndicator.smoothToHide();
            }

            // The activity re-checks the network state after every finished page, and does so
            // before the scripts are injected.
            activity.checkNetStateModule();

            super.onPageFinished(webview, pageURL);

            injectConfiguredJs();
        }

        // The config fields are string flags. Injection needs open == "1". If quoteJs == "1",
        // bufanJSURL is added first. Then type "2" evaluates the inline content and type "1" loads
        // url as a script tag; any other type adds nothing more. When the module exists, open,
        // quoteJs and type must be non-null, because equals is called on them.
        public final void injectConfiguredJs() {
            InjectJSModule jsModule = AppConfig.Instance.injectJs;
            if (jsModule == null || !jsModule.open.equals("1")) {
                return;
            }

            if (jsModule.quoteJs.equals("1")) {
                injectScriptUrl(jsModule.bufanJSURL);
            }

            if (jsModule.type.equals("2")) {
                try {
                    // content is stored URL-encoded, so for example "alert%28%27hi%27%29" decodes
                    // to alert('hi'), and a '+' turns into a space. A malformed % sequence throws,
                    // is caught and logged, and then nothing is evaluated.
                    String JS = URLDecoder.decode(jsModule.content, "UTF-8");
                    evaluateScript(JS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (jsModule.type.equals("1")) {
                injectScriptUrl(jsModule.url);
            }
        }

        @Override
        public void onReceivedSslError(WebView webview, final SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every certificate error cancels the load at once, and no prompt is shown.
            sslErrorHandler.cancel();
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(webView, request, errorResponse);
            Log.d("X5WebView", "onReceivedHttpError code:" + errorResponse.getStatusCode());
            // Only a failure of the main frame shows the no-network state; a failed subresource
            // such as an image is only logged.
            if (request.isForMainFrame()) {
                //您的网络连接已中断
                activity.forceShowNonet();
            }
        }

        @Override
        @TargetApi(21)
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // Same rule as the HTTP error case, applied to network-level failures.
            if (request.isForMainFrame()) {
                //您的网络连接已中断
                activity.forceShowNonet();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("X5WebView", "shouldOverrideUrlLoading url:" + url);

            // For URLs containing this payment host, the URL is reloaded with a Referer header
            // holding the previous http(s) page, and this navigation is stopped. If no referer is
            // known yet, the URL falls through to the plain http(s) branch below.
            if (url.contains("https://wx.tenpay.com")) {//H5微信支付
                String referer = getReferer(MainWebView.this);
                if (referer != null && !referer.isEmpty()) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", referer);
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
            }

            // Records the URL as the referer for the next navigation and lets the WebView load it.
            if (url.startsWith("http://") || url.startsWith("https://")) { // Http Url
                setReferer(MainWebView.this, url);
                return false;

            } else if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("tel:")
                    || url.startsWith("mailto:")) {  //调用微信支付宝
                // Each listed app or system scheme is handed to Utils.doOpenWeb, and the method
                // returns true so the WebView never tries to load it.
                Utils.doOpenWeb(activity, url);
            } else if (url.startsWith("baidumap://") || url.startsWith("iosamap://") || url.startsWith("weibo:") ||
                    url.startsWith("TencentWeibo:")) {
                Utils.doOpenWeb(activity, url);
            } else if (url.startsWith("snssdk141://") || url.startsWith("openApp.jdMobile://") || url.startsWith("youku:")) {
                Utils.doOpenWeb(activity, url);
            } else if (url.startsWith("tenvideo://") || url.startsWith("zhihu://") || url.startsWith("imeituan:")
                    || url.startsWith("baiduyun:")) {
                Utils.doOpenWeb(activity, url);
            } else if (url.startsWith("taobao://") || url.startsWith("tmall://") || url.startsWith("mqqapi:")
                    || url.startsWith("mqq:")) {
                Utils.doOpenWeb(activity, url);
            } else if (url.startsWith("mqqopensdkapi://") || url.startsWith("qimopensdkapi://") || url.startsWith("qimapi://")) {
                Utils.doOpenWeb(activity, url);
            } else {
                // Any other scheme is dropped silently, and the page stays where it was.
                return true;
            }
            return true;
        }

    };

    /**
     * Adds a script element whose src is the given URL to the first head element, so the document
     * must have a head. The URL is placed raw inside single quotes, so it must not contain a quote
     * character.
     */
    public void injectScriptUrl(String script) {
        final String code = "var s = document.createElement('script');s.setAttribute('src', '%s');document.getElementsByTagName('head')[0].appendChild(s);";
        evaluateScript(String.format(code, script));
    }

    /**
     * Sets up JavaScript, zoom, caching and cookies, then attaches the download listener, the
     * chrome client and the long-press handling.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void initSettings() {
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        ZoomModule zoomModule = AppConfig.Instance.zoom;
        // Zoom is turned on only when the zoom config has open == "1". Both branches keep the wide
        // viewport on.
        if (zoomModule != null && zoomModule.open.equals("1")) {
            webSetting.setSupportZoom(true);
            webSetting.setBuiltInZoomControls(true);
            webSetting.setUseWideViewPort(true);
        } else {
            webSetting.setBuiltInZoomControls(false);
            webSetting.setUseWideViewPort(true);
        }

        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportMultipleWindows(false);

        webSetting.setMediaPlaybackRequiresUserGesture(false);

        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // The app cache and DOM storage are on, but LOAD_NO_CACHE makes each load go to the
        // network and skip the HTTP cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // createInstance must run before getInstance, which needs the manager to exist.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().sync();

        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String downloadURL, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                Log.d("X5WebView", "start download:" + downloadURL);

                // Builds a file name from the URL, the Content-Disposition header and the MIME
                // type, and the download itself runs in the activity on the UI thread.
                final String outputFileName = URLUtil.guessFileName(downloadURL, contentDisposition, mimeType);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.downloadFile(downloadURL, outputFileName, mimeType);
                    }
                });
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<android.net.Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is stored first so that handleFileChooserResult can answer it.
                // Returning true means the app promises to answer it.
                setFilePathCallback(MainWebView.this, filePathCallback);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();

                    if (acceptTypes.length == 1) {
                        if (fileChooserParams.isCaptureEnabled()) {
                            if (acceptTypes[0].startsWith("image/")) {
                                MainActivity.instance.openCamera(MainActivity.REQUEST_CAMERA_PICKER);
                            } else if (acceptTypes[0].startsWith("video/")) {
                                MainActivity.instance.openVideo(MainActivity.REQUEST_IMG_PICKER);
                            } else {
                                MainActivity.instance.openCamera(MainActivity.REQUEST_CAMERA_PICKER);
                            }
                        } else {
                            MainActivity.instance.openFileChooserForTypes(acceptTypes, MainActivity.REQUEST_IMG_PICKER);
                        }
                    } else {
                        MainActivity.instance.openFileChooserForTypes(acceptTypes, MainActivity.REQUEST_IMG_PICKER);
                    }

                } else {
                    // Below Lollipop there are no chooser params, so a chooser for any type opens.
                    MainActivity.instance.openFileChooserActivity("*", MainActivity.REQUEST_IMG_PICKER);
                }

                return true;
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                        activity.setupDecorBar();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        jsResult.cancel();
                        activity.setupDecorBar();
                    }
                });

                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                        activity.setupDecorBar();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.cancel();
                        activity.setupDecorBar();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        jsResult.cancel();
                        activity.setupDecorBar();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                if (progressView != null) {
                    progressView.setWebProgress(i);
                }

                if (i >= 100) {
                    if (loadingIndicator != null) {
                        loadingIndicator.smoothToHide();
                    }
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissionsCallback callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // the page is refused until the permission is granted and the page asks again
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    // The page gets a refusal right away while the system permission request is
                    // pending.
                    callback.invoke(origin, false, false);
                    return;
                }
                // ask the user for this origin
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示");
                // Each outcome of the dialog answers the callback once: allow, deny or cancel. The
                // retain value is false, so the choice is not remembered and the next request for
                // the same origin asks again.
                builder.setMessage(origin + " 请求获取您的位置");
                builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                });
                builder.create().show();
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                // a custom view is already shown
                if (customView != null) {
                    // A second request while one view is shown is turned down by telling the new
                    // view it is hidden.
                    callback.onCustomViewHidden();
                    return;
                }

                // Both values are kept so that onHideCustomView can remove the view and notify its
                // callback.
                customView = view;
                customViewCallback = callback;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }

                customView.setBackgroundColor(Color.BLACK);
                // Covers the activity root with a black full-size view and hides this WebView.
                // Landscape is forced whatever the video's shape.
                activity.getRootViewGroup().addView(customView, FULLSCREEN_PARAMS);

                MainWebView.this.setVisibility(View.GONE);

                activity.hideAppbar();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() {
                if (customView == null)
                    return;

                // Undoes onShowCustomView step by step. The callback is notified before the fields
                // are cleared, and clearing them lets the next onShowCustomView go ahead.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                customView.setVisibility(View.GONE);
                activity.getRootViewGroup().removeView(customView);
                customViewCallback.onCustomViewHidden();
                customView = null;
                customViewCallback = null;

                MainWebView.this.setVisibility(View.VISIBLE);

                activity.showAppbar();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue,
                                      JsPromptResult jsPromptResult) {
                // Returning false leaves prompt() to the default handling.
                return false;
            }

        });


        // Long-press handling is attached last, once the clients are in place.
        this.initLongClickListener();
    }

    public final void initLongClickListener() {
        this.setLongClickable(true);
        this.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Phone, geo, email and editable-text hits return false, so the default long-press
                // behavior such as text selection still runs. Image and link hits go to the
                // activity with the URL from getExtra and consume the press.
                WebView.HitTestResult result = getHitTestResult();
                if (result == null) return !isCanCopyText(MainWebView.this);
                switch (result.getType()) {
                    case WebView.HitTestResult.PHONE_TYPE:
                    case WebView.HitTestResult.GEO_TYPE:
                    case WebView.HitTestResult.EMAIL_TYPE:
                    case WebView.HitTestResult.EDIT_TEXT_TYPE:  //可编辑文本
                        return false;
                    case WebView.HitTestResult.IMAGE_TYPE:   //图片
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                        String extra = result.getExtra();
                        activity.onLongClickImage(extra);
                        break;
                    }
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE: {  //超链接
                        String extra = result.getExtra();
                        activity.onLongClickURL(extra);
                        break;
                    }
                    default:
                        // For plain content the press is consumed when copying is off. For
                        // example, with canCopyText false a long press on text returns true and no
                        // selection starts.
                        return !isCanCopyText(MainWebView.this);
                }
                return true;
            }
        });
    }

    public String getUserAgent() {
        return this.getSettings().getUserAgentString();
    }

    public void setUserAgent(String ua) {
        this.getSettings().setUserAgentString(ua);
    }

    public static String getReferer(MainWebView webView) {
        return webView.referer;
    }

    /**
     * Returns its argument, and setFilePathCallback below does the same.
     */
    public static String setReferer(MainWebView webView, String referer) {
        webView.referer = referer;
        return referer;
    }

    /**
     * Replaces any earlier pending callback, and the earlier one is not called here.
     */
    public static ValueCallback setFilePathCallback(MainWebView webView, ValueCallback cb) {
        webView.filePathCallback = cb;
        return cb;
    }

    public void clearCookies() {
        // Lollipop and above removes the cookies asynchronously with no completion callback and
        // then flushes. Older versions use the sync manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Starts true and is read by the long-press handler to decide whether presses on plain content
     * are consumed.
     */
    public boolean canCopyText = true;

    public void setCanCopyText(boolean canCopyText) {
        this.canCopyText = canCopyText;
    }

    public static boolean isCanCopyText(MainWebView webView) {
        return webView.canCopyText;
    }

    /**
     * Both views are optional and null until set, and every use checks them for null.
     */
    public WebProgress progressView = null;
    public AVLoadingIndicatorView loadingIndicator = null;

    public void setProgressView(WebProgress progressView) {
        this.progressView = progressView;
    }

    public void setLoadingAni(AVLoadingIndicatorView loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    /**
     * A null result reports a cancelled choice to the page. Otherwise a one-element array is
     * delivered. The callback is always cleared afterwards, so a second call does nothing.
     */
    public void handleFileChooserResult(Uri result) {
        if (filePathCallback == null)
            return;

        if (result == null) {
            filePathCallback.onReceiveValue(null);
        } else {
            filePathCallback.onReceiveValue(new Uri[]{result});
        }

        filePathCallback = null;
    }

    public void evaluateScript(String script) {
        // KitKat and above evaluate the script directly with no result callback, and older
        // versions run it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(script, null);
        } else {
            this.loadUrl("javascript:" + script);
        }
    }
}
