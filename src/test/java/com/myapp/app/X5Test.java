/*
 * Starts MainActivity with useX5 switched on and checks the x5View: its inner WebView loads the
 * app URL, and a call on the shared WebViewInjectInterface instance reaches that view as
 * JavaScript.
 */
package com.myapp.app;

import android.webkit.WebView;

import com.myapp.wrap.webview.WebViewInjectInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class X5Test {
    @Test
    public void x5ViewLoadsAppUrlAndCarriesBridge() throws Exception {
        MainActivity activity = new AppRule().start(c -> c.getJSONObject("useX5").put("open", "1"));
        WebView view = (WebView) activity.webController.x5View.getView();
        assertEquals("https://m.example.com/", shadowOf(view).getLastLoadedUrl());
        // After idling, onShareReturn appears as a guarded call that runs only if the page defines
        // that function.
        WebViewInjectInterface.instance.onShareReturn();
        AppRule.idle();
        assertEquals("typeof onShareReturn === 'function' && onShareReturn()", shadowOf(view).getLastEvaluatedJavascript());
    }
}
