/*
 * Builds a full-screen Android WebView that attaches itself to a given container and reports page
 * events back to the hosting activity. Construction installs a navigation client (loading
 * indicators, no-network screens, referer tracking, handing non-web schemes to other apps), a
 * browser-chrome client (location prompts, JS dialogs, fullscreen video, file picking) and
 * settings read from the shared app config. Callbacks share state through fields: the last http(s)
 * URL kept as referer, the pending file-picker callback and the fullscreen video view. After each
 * page finishes, scripts named in the config are injected.
 */
package app.webview2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.InjectJSModule;
import com.myapp.wrap.config.ZoomModule;
import com.myapp.wrap.webview.WebViewInjectInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.tencent.smtt.sdk.URLUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.jingbin.progress.WebProgress;

public class SystemWebView extends WebView {
    /**
     * Hosting activity; it receives network-state, gesture, download, long-click and app-bar calls
     * from the callbacks below.
     */
    public MainActivity activity;

    /**
     * Set when the page opens a file picker and cleared by onFileChosen, so at most one request is
     * pending at a time.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Last http or https URL let through shouldOverrideUrlLoading; it is resent as the Referer
     * header when the payment host is requested.
     */
    public String referer = null;

    // 是否可以复制控件的文本内容
    public boolean canCopyText = true;

    /**
     * Optional indicators set through the setters; every callback checks them for null, so either
     * may stay unset.
     */
    public WebProgress progressView = null;
    public AVLoadingIndicatorView loadingView = null;

    /// 全屏视频相关
    public View mCustomView;
    /**
     * Non-null only while fullscreen video is showing; onHideCustomView uses a null mCustomView to
     * ignore stray hide calls.
     */
    public WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Attaches itself to root at full size before any client or setting is applied.
     */
    public SystemWebView(ViewGroup root, MainActivity mainActivity){
        super(mainActivity);
        this.activity = mainActivity;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off Safe Browsing checks, which exist only from Android O.
            getSettings().setSafeBrowsingEnabled(false);
        }

        setWebViewClient(new WebViewClient() {
            // Hides both indicators, lets the activity recheck network state, then injects config
            // scripts; this runs on every finished load, so scripts are injected again on each
            // navigation.
            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.d("SystemWebView", "onPageFinished:"+url);
                if(progressView!=null)
                    progressView.hide();
                if(loadingView!=null)
                    loadingView.smoothToHide();
                activity.checkNetStateModule();
                super.onPageFinished(webView, url);

                injectJsFromConfig();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                Log.d("SystemWebView", "onPageStarted:"+url);
                if(loadingView!=null)
                    loadingView.smoothToShow();
                // Clears the activity's forced no-network state at each new load so an earlier
                // error screen does not linger; a main-frame error sets it again through
                // forceShowNonet.
                activity.forceShow = false;
                activity.setNoNetShow(false);
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancels the load on any certificate error instead of proceeding, with no prompt
                // to the user.
                sslErrorHandler.cancel();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
                Log.d("SystemWebView", "onReceivedError code:"+rerr.getErrorCode());
                // Only main-frame failures switch to the no-network screen; failed sub-resources
                // such as images are only logged.
                if (req.isForMainFrame()) {
                    activity.forceShowNonet();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("SystemWebView", "onReceivedHttpError code:"+errorResponse.getStatusCode());
                // Same rule for HTTP status errors: a 404 on the main document shows the
                // no-network screen, a 404 on an image does not.
                if (request.isForMainFrame()) {
                    activity.forceShowNonet();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d("SystemWebView", "shouldOverrideUrlLoading url:"+url);
                // Payment pages get the stored referer as an explicit header and are loaded by
                // this code itself; with no stored referer they fall through to the ordinary
                // http(s) rule below.
                if(url.contains("https://wx.tenpay.com")){
                    String referer = getReferer();
                    if(referer!=null && !referer.isEmpty()){
                        Map<String,String> header = new HashMap<String, String>();
                        header.put("Referer", referer);
                        webView.loadUrl(url, header);
                        return true;
                    }
                }
                // Plain web URLs load in place: returning false lets WebView continue, and the URL
                // is remembered as the next referer.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    setReferer(url);
                    return false;
                }
                // Each listed scheme belongs to an outside app and is handed to Utils.doOpenWeb;
                // returning true stops WebView from loading it itself.
                if (url.startsWith("weixin://") || url.startsWith("alipays://") ||
                        url.startsWith("tel:") || url.startsWith("mailto:")) {
                    Utils.doOpenWeb(activity, url);
                    return true;
                }
                if (url.startsWith("baidumap://") || url.startsWith("iosamap://") ||
                        url.startsWith("weibo:") || url.startsWith("TencentWeibo:")) {
                    Utils.doOpenWeb(activity, url);
                    return true;
                }
                if (url.startsWith("snssdk141://") || url.startsWith("openApp.jdMobile://") ||
                        url.startsWith("youku:")) {
                    Utils.doOpenWeb(activity, url);
                    return true;
                }
                if (url.startsWith("tenvideo://") || url.startsWith("zhihu://") ||
                        url.startsWith("imeituan:") || url.startsWith("baiduyun:")) {
                    Utils.doOpenWeb(activity, url);
                    return true;
                }
                if (url.startsWith("taobao://") || url.startsWith("tmall://") ||
                        url.startsWith("mqqapi:") || url.startsWith("mqq:")) {
                    Utils.doOpenWeb(activity, url);
                    return true;
                }
                if (url.startsWith("mqqopensdkapi://") || url.startsWith("qimopensdkapi://")||
                        url.startsWith("qimapi://")) {
                    Utils.doOpenWeb(activity, url);
                    return true;
                }
                // Any other scheme, such as intent: or an unlisted app scheme, is swallowed: true
                // stops WebView from loading it and nothing else opens it.
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // From Android M the app's runtime location permission is checked first; below M
                // permissions are granted at install, so only the per-origin dialog is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheckFlag = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    if(permissionCheckFlag != PackageManager.PERMISSION_GRANTED) {
                        //request permission; the page is refused until it is granted and the page asks again
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                        callback.invoke(origin, false, false);
                        return;
                    }
                }
                //ask the user for this origin
                AlertDialog.Builder b =  new AlertDialog.Builder(getActivity());
                // Each dialog path (positive button, negative button or dismissal) answers the
                // callback exactly once; retain false means the choice is not remembered for the
                // origin.
                b.setTitle("提示");
                b.setMessage(origin + " 请求获取您的位置");
                b.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                });
                b.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                });
                b.create().show();
            }
            @Override
            public void onHideCustomView() {
                // Returns early when no video is showing, which also makes a second hide call
                // harmless.
                if(mCustomView == null)
                    return;
                // Hide the custom view.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                mCustomView.setVisibility(View.GONE);
                // Remove the custom view from its container.
                getActivity().getRootViewGroup().removeView(mCustomView);
                // Tells WebView the fullscreen view is gone before the fields are cleared, then
                // restores the web view, app bar and window layout, undoing onShowCustomView.
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                mCustomViewCallback = null;
                setVisibility(View.VISIBLE);
                getActivity().showAppbar();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time: a second request is refused at once by
                // reporting it hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Immersive sticky flags hide the status and navigation bars, and
                    // FLAG_LAYOUT_NO_LIMITS lets the video draw under them; the window flag is
                    // cleared again in onHideCustomView.
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                mCustomView.setBackgroundColor(Color.BLACK);

                // Add the custom view to its container.
                getActivity().getRootViewGroup().addView(mCustomView, FULL_SCREEN_PARAMS);
                // The web view is hidden rather than removed, so the page keeps its state, and
                // orientation stays forced to landscape until hiding restores the user
                // orientation.
                setVisibility(View.GONE);
                getActivity().hideAppbar();

                // Finally show the custom view container.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String msg, JsResult result) {
                // Returning true means the app owns the dialog, so result must be confirmed or
                // cancelled on every path, including a back-press dismissal, or the page's
                // confirm() call never returns.
                AlertDialog.Builder b =  new AlertDialog.Builder(getActivity());
                b.setTitle("提示");
                b.setMessage(msg);
                b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        getActivity().setupDecorBar();
                    }
                });
                b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        getActivity().setupDecorBar();
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        getActivity().setupDecorBar();
                    }
                });
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
                // Same contract as the confirm dialog with a single button; a dismissal counts as
                // cancel.
                AlertDialog.Builder b =  new AlertDialog.Builder(getActivity());
                b.setTitle("提示");
                b.setMessage(message);
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        getActivity().setupDecorBar();
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        getActivity().setupDecorBar();
                    }
                });
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
                // Returning false leaves prompt() to WebView's default handling.
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(progressView !=null)
                    progressView.setWebProgress(newProgress);

                // At 100 the page counts as loaded, so the spinner is hidden here or in
                // onPageFinished, whichever comes first.
                if(newProgress>=100){
                    if(loadingView!=null)
                        loadingView.smoothToHide();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is kept until onFileChosen answers it; every branch below starts an
                // activity request and returns true, which commits the app to answering it.
                filePathCallback = callback;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    if (acceptTypes.length == 1) {
                        if (fileChooserParams.isCaptureEnabled()) {
                            String type = acceptTypes[0];
                            if (type.startsWith("image/")) {
                                MainActivity.instance.openCamera(MainActivity.REQUEST_CAMERA_PICKER);
                            } else if (type.startsWith("video/")) {
                                MainActivity.instance.openVideo(MainActivity.REQUEST_IMG_PICKER);
                            } else {
                                MainActivity.instance.openCamera(MainActivity.REQUEST_CAMERA_PICKER);
                            }
                        } else {
                            MainActivity.instance.openFileChooserForTypes(acceptTypes, MainActivity.REQUEST_IMG_PICKER);
                        }
                    }else{
                        MainActivity.instance.openFileChooserForTypes(acceptTypes, MainActivity.REQUEST_IMG_PICKER);
                    }
                } else {
                    MainActivity.instance.openFileChooserActivity("*", MainActivity.REQUEST_IMG_PICKER);
                }

                return true;
            }
        });

        // JavaScript may run and open windows, but setSupportMultipleWindows(false) below makes
        // such windows load in this same view.
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources, such as images, load on https
            // pages while blocking riskier ones.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ZoomModule zoom =  AppConfig.Instance.zoom;
        // Zoom is turned on only when the config flag is exactly "1"; any other value, or no zoom
        // module, turns built-in controls off. Wide viewport is on in both cases, and open must be
        // non-null when the module exists.
        if(zoom!=null && zoom.open.equals("1")){
            webSetting.setSupportZoom(true);
            webSetting.setBuiltInZoomControls(true);
            webSetting.setUseWideViewPort(true);
        }else{
            webSetting.setBuiltInZoomControls(false);
            webSetting.setUseWideViewPort(true);
        }
        webSetting.setDomStorageEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportMultipleWindows(false);

        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);

        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Lets page media start playing without a user tap.
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }

        setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                Log.d("SystemWebView", "start download:" + url);
                // Derives the file name from the URL, Content-Disposition and MIME type, then
                // starts the download through the activity on the UI thread.
                final String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().downloadFile(url, filename, mimeType);
                    }
                });
            }
        });

        // The shared interface object is given this view before page scripts can reach it as
        // window.BUFANInterface, so its methods can act on this view.
        WebViewInjectInterface.instance.setWebView(this);
        addJavascriptInterface(WebViewInjectInterface.instance, "BUFANInterface");

        setupLongClickListener();
    }

    public void injectScript(String jsUrl){
        evaluateJs(String.format("var s = document.createElement('script');" +
                "s.setAttribute('src', '%s');" +
                "document.getElementsByTagName('head')[0].appendChild(s);",jsUrl));
    }

    /**
     * Returning true consumes the long press, and false keeps WebView's default, which for text is
     * selection. Links and images go to the activity with their URL, while phone, email, map and
     * input hits keep the default. Elsewhere the result is !canCopyText: with copying allowed it
     * returns false so text can be selected, otherwise true blocks selection.
     */
    public final void setupLongClickListener() {
        setLongClickable(true);
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                HitTestResult result = getHitTestResult();
                if (null == result) {
                    return !canCopyText;
                }
                int type = result.getType();
                switch (type) {
                    case HitTestResult.PHONE_TYPE: // 处理拨号
                    case HitTestResult.EMAIL_TYPE: // 处理Email
                    case HitTestResult.GEO_TYPE: // 地图类型
                    case HitTestResult.EDIT_TEXT_TYPE: // 输入框
                        return false;
                    case HitTestResult.SRC_ANCHOR_TYPE:
                        String extra = result.getExtra();
                        getActivity().onLongClickURL(extra);
                        return true;
                    case HitTestResult.IMAGE_TYPE:
                    case HitTestResult.SRC_IMAGE_ANCHOR_TYPE: // 带有链接的图片类型
                        String imgSrc = result.getExtra();
                        getActivity().onLongClickImage(imgSrc);
                        return true;
                    default:// webview也不知道这里是啥东东，点击这个范围时，这个地方长按时,可以选中文字
                        return !canCopyText;
                }
            }
        });
    }

    /**
     * Full-size layout shared by every instance for the fullscreen video view.
     */
    public static final ViewGroup.LayoutParams FULL_SCREEN_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public String getUserAgent(){
        return getSettings().getUserAgentString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so WebView handles the gesture normally; the activity only observes the
        // event and cannot change the returned result.
        boolean ret = super.onTouchEvent(ev);
        activity.onGestureTouchEvent(ev);
        return ret;
    }

    public void setCanCopyText(boolean b){
        canCopyText = b;
    }

    public void setLoadingAni(AVLoadingIndicatorView loadingView){
        this.loadingView = loadingView;
    }

    public void setProgressView(WebProgress progressView){
        this.progressView = progressView;
    }

    public void setUserAgent(String ua){
        getSettings().setUserAgentString(ua);
    }

    private String getReferer() {
        return referer;
    }

    private void setReferer(String newReferer) {
        referer = newReferer;
    }

    private MainActivity getActivity(){
        return activity;
    }

    /**
     * Runs a script in the current page. From KitKat it uses evaluateJavascript with no result
     * callback; earlier versions load a javascript: URL, which runs the code without a return
     * value.
     */
    public void evaluateJs(String url){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(url, null);
        } else {
            this.loadUrl("javascript:" + url);
        }
    }

    /**
     * Answers the pending file request once: null reports a cancelled pick, and a uri is wrapped
     * in a one-element array. Clearing the field afterwards turns later calls into no-ops until
     * the page opens a new picker.
     */
    public void onFileChosen(Uri uri){
        if(filePathCallback == null)
            return;
        if(uri == null)
            filePathCallback.onReceiveValue(null);
        else
            filePathCallback.onReceiveValue(new Uri[]{uri});
        filePathCallback = null;
    }

    /**
     * Nothing happens unless open is "1". quoteJs "1" first injects the script at bufanJSURL; then
     * type "2" URL-decodes content as UTF-8 and runs it, so "alert%281%29" becomes "alert(1)",
     * while type "1" injects a script tag for url instead. Each compared field must be non-null.
     */
    private void injectJsFromConfig(){
        InjectJSModule module = AppConfig.Instance.injectJs;
        if (module == null || !module.open.equals("1"))
            return;
        if (module.quoteJs.equals("1")) {
            injectScript(module.bufanJSURL);
        }
        if (module.type.equals("2")) {
            // A malformed percent escape makes decoding throw; the exception is only printed and
            // nothing runs.
            try {
                String evalurl = URLDecoder.decode(module.content, "UTF-8");
                evaluateJs(evalurl);
            } catch(Exception e){
                e.printStackTrace();
            }
        } else if (module.type.equals("1")) {
            String evalurl = module.url;
            injectScript(evalurl);
        }
    }

    /**
     * CookieManager is process-wide, so this clears cookies for every WebView in the app. From
     * Lollipop, removal is asynchronous and flush writes the store to disk; older versions use
     * removeAllCookie and sync through CookieSyncManager.
     */
    public void clearCookies(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }
}
