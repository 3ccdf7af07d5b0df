package com.myapp.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dcloud.ONHJPVKBG.R;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.ButtonItem;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private static final String EXIT = "再按一次返回退出程序";
    private final AppRule app = new AppRule();

    private static ButtonItem item(String action, String url) {
        ButtonItem b = new ButtonItem();
        b.action = action;
        b.url = url;
        return b;
    }

    // Robolectric never draws, so the drawer slide advances only through computeScroll
    private static void settle(MainActivity a) {
        for (int i = 0; i < 20; i++) {
            shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.mDrawLayout.computeScroll();
        }
    }

    @Test
    public void headerButtonsToggleDrawerAndDropdown() {
        MainActivity a = app.start();
        a.findViewById(R.id.btn_bar_left_1).performClick();
        settle(a);
        assertTrue(a.mDrawLayout.isDrawerOpen(Gravity.START));
        a.findViewById(R.id.btn_bar_right_1).performClick();
        settle(a);
        assertFalse(a.mDrawLayout.isDrawerOpen(Gravity.START));
        assertEquals(View.GONE, a.mMenuView.getVisibility());
        a.findViewById(R.id.btn_bar_right_1).performClick();
        assertEquals(View.VISIBLE, a.mMenuView.getVisibility());
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID,
                ((ConstraintLayout.LayoutParams) a.mMenudown.getLayoutParams()).rightToRight);
    }

    @Test
    public void footerItemsRunTheirActions() {
        MainActivity a = app.start();
        ShadowWebView web = shadowOf(a.webController.systemView);
        a.loadUrl("https://m.example.com/a");
        a.findViewById(R.id.bottom_nav_btn1).performClick();
        assertEquals("https://m.example.com/", web.getLastLoadedUrl());
        web.pushEntryToHistory("https://m.example.com/");
        web.pushEntryToHistory("https://m.example.com/a");
        a.findViewById(R.id.bottom_nav_btn2).performClick();
        assertEquals(1, web.getGoBackInvocations());
        Utils.doBtnAction(a, item("3", ""), "");
        assertEquals(1, web.getGoForwardInvocations());
        a.findViewById(R.id.bottom_nav_btn3).performClick();
        assertEquals(1, web.getReloadInvocations());
        a.findViewById(R.id.bottom_nav_btn4).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ViewGroup row = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void otherActionCodes() {
        MainActivity a = app.start();
        ShadowWebView web = shadowOf(a.webController.systemView);
        Utils.doBtnAction(a, item("6", "https://m.example.com/six"), "");
        assertEquals("https://m.example.com/six", web.getLastLoadedUrl());
        Utils.doBtnAction(a, item("42", "https://m.example.com/x"), "");
        assertEquals("https://m.example.com/six", web.getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        Utils.doBtnAction(a, item("7", "https://m.example.com/seven"), "");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://m.example.com/seven", view.getDataString());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Utils.doBtnAction(a, item("8", ""), "");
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
