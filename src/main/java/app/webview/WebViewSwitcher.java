/*
 * Wraps one of two web view implementations behind a single facade, chosen once at construction by
 * a mode flag. Only the view matching that flag is created and attached to the given root, and the
 * other field stays null. Every method then branches on the same flag and forwards the call,
 * returning the chosen view's result unchanged, so callers never touch either view directly.
 */
package app.webview;

import android.net.Uri;
import android.view.ViewGroup;

import app.webview2.MainWebView;
import app.webview2.SystemWebView;

import com.myapp.app.MainActivity;
import com.wang.avi.AVLoadingIndicatorView;

import me.jingbin.progress.WebProgress;

public class WebViewSwitcher {

    /**
     * Decides which of the two view fields every method uses; only the constructor sets it, and
     * changing it later would route calls to the field that was never created.
     */
    public boolean useX5;

    public MainWebView x5View;
    public SystemWebView systemView;

    /**
     * Creates exactly one view and hands it the root; the system view's constructor adds itself to
     * that root at full size, so no separate addView is needed here.
     */
    public WebViewSwitcher(ViewGroup root, MainActivity mainActivity, boolean isX5Mode){
        this.useX5 = isX5Mode;

        if(useX5){
            x5View = new MainWebView(root, mainActivity);
        }else{
            systemView = new SystemWebView(root, mainActivity);
        }

    }

    public void loadUrl(String url){
        if(useX5){
            x5View.loadUrl(url);
        }else{
            systemView.loadUrl(url);
        }
    }

    public void goBack(){
        if(useX5){
            x5View.goBack();
        }else{
            systemView.goBack();
        }
    }

    public void goForward(){
        if(useX5){
            x5View.goForward();
        }else{
            systemView.goForward();
        }
    }

    public void reload(){
        if(useX5){
            x5View.reload();
        }else{
            systemView.reload();
        }
    }

    public boolean canGoBack(){
        if(useX5){
            return x5View.canGoBack();
        }else{
            return systemView.canGoBack();
        }
    }

    public boolean canGoForward(){
        if(useX5){
            return x5View.canGoForward();
        }else{
            return systemView.canGoForward();
        }
    }

    public String getUrl(){
        if(useX5){
            return x5View.getUrl();
        }else{
            return systemView.getUrl();
        }
    }

    public String getUserAgent(){
        if(useX5){
            return x5View.getUserAgent();
        }else{
            return systemView.getUserAgent();
        }
    }

    public void setProgressView(WebProgress progressView){
        if(useX5){
            x5View.setProgressView(progressView);
        }else{
            systemView.setProgressView(progressView);
        }
    }

    public void setUserAgent(String s){
        if(useX5){
            x5View.setUserAgent(s);
        }else{
            systemView.setUserAgent(s);
        }
    }

    public void setLoadingAni(AVLoadingIndicatorView loadingView){
        if(useX5){
            x5View.setLoadingAni(loadingView);
        }else{
            systemView.setLoadingAni(loadingView);
        }
    }

    /**
     * Passes a picked file, or null when nothing was picked, back to the page's pending file
     * request; for the system view a null uri reports a cancelled pick.
     */
    public void onFileChosen(Uri uri){
        if(useX5){
            x5View.handleFileChooserResult(uri);
        }else{
            systemView.onFileChosen(uri);
        }
    }

    public void setCanCopyText(boolean b){
        if(useX5){
            x5View.setCanCopyText(b);
        }else{
            systemView.setCanCopyText(b);
        }
    }

    public void clearCookies(){
        if(useX5){
            x5View.clearCookies();
        }else{
            systemView.clearCookies();
        }
    }
}
