package com.myapp.app;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.dcloud.ONHJPVKBG.R;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private static final String EXIT = "再按一次返回退出程序";
    private final AppRule app = new AppRule();

    private static JSONObject item(String action, String icon, String url) throws Exception {
        return new JSONObject().put("label", action).put("icon", icon).put("action", action).put("url", url);
    }

    @Test
    public void footerItemsRunTheirActions() throws Exception {
        MainActivity a = app.start(c -> c.getJSONObject("footer").put("list", new JSONArray().put(item("1", "ic_home", ""))
                .put(item("2", "ic_back", "")).put(item("3", "ic_forward", "")).put(item("4", "ic_refresh", "")).put(item("98", "ic_more", ""))));
        ShadowWebView web = shadowOf(a.webController.systemView);
        a.loadUrl("https://m.example.com/a");
        a.findViewById(R.id.bottom_nav_btn1).performClick();
        assertEquals("https://m.example.com/", web.getLastLoadedUrl());
        web.pushEntryToHistory("https://m.example.com/");
        web.pushEntryToHistory("https://m.example.com/a");
        a.findViewById(R.id.bottom_nav_btn2).performClick();
        assertEquals(1, web.getGoBackInvocations());
        a.findViewById(R.id.bottom_nav_btn3).performClick();
        assertEquals(1, web.getGoForwardInvocations());
        a.findViewById(R.id.bottom_nav_btn4).performClick();
        assertEquals(1, web.getReloadInvocations());
        a.findViewById(R.id.bottom_nav_btn5).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppRule.pick("Open in browser");
        assertEquals("https://m.example.com/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void headerButtonsRunOtherActionCodes() throws Exception {
        MainActivity a = app.start(c -> c.getJSONObject("header")
                .put("left", new JSONArray().put(item("6", "ic_home", "https://m.example.com/six")).put(item("7", "ic_browser", "https://m.example.com/seven")))
                .put("right", new JSONArray().put(item("8", "ic_scan", "")).put(item("42", "ic_more", "https://m.example.com/x"))));
        ShadowWebView web = shadowOf(a.webController.systemView);
        a.findViewById(R.id.btn_bar_left_1).performClick();
        assertEquals("https://m.example.com/six", web.getLastLoadedUrl());
        a.findViewById(R.id.btn_bar_right_2).performClick();
        assertEquals("https://m.example.com/six", web.getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btn_bar_left_2).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://m.example.com/seven", view.getDataString());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.btn_bar_right_1).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_SCAN, scan.requestCode);
    }

    private static void back(MainActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRule.idle();
    }

    @Test
    public void backGoesBackThenAsksTwiceToExit() {
        MainActivity a = app.start();
        ShadowWebView web = shadowOf(a.webController.systemView);
        web.setCanGoBack(true);
        back(a);
        assertEquals(1, web.getGoBackInvocations());
        assertNotEquals(EXIT, ShadowToast.getTextOfLatestToast());
        web.setCanGoBack(false);
        back(a);
        assertEquals(EXIT, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        back(a);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backOffDoesNothing() throws Exception {
        MainActivity a = app.start(c -> c.getJSONObject("exit").put("back", "0"));
        back(a);
        back(a);
        assertNotEquals(EXIT, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
