package com.myapp.app;

import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import expiry.ExpiryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {
    private static AlertDialog await(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && ShadowDialog.getLatestDialog() == null; ) {
            Thread.sleep(50);
            AppRule.idle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void expiredAppShowsBlockingDialogThatExits() throws Exception {
        HttpServer server = ExpiryServer.start(18080);
        try {
            new AppRule().start();
            CookieManager.getInstance().setCookie("https://m.example.com/", "s=1");
            AlertDialog dialog = await(8000);
            assertNotNull(dialog);
            assertEquals("App 已过期", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRule.idle();
            assertFalse(CookieManager.getInstance().hasCookies());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerShowsNothing() throws Exception {
        new AppRule().start();
        assertNull(await(5000));
    }
}
