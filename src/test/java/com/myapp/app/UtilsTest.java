package com.myapp.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;

import com.dcloud.ONHJPVKBG.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.myapp.utils.CheckPermissionUtils;
import com.myapp.utils.JwtUtils;
import com.myapp.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    private final AppRule app = new AppRule();

    @Test
    public void jwtRoundTripAndBadTokens() throws Exception {
        JSONObject in = new JSONObject().put("version", "1.2.0").put("code", 12);
        JSONObject out = JwtUtils.mainDecode(JwtUtils.mainEncode(in));
        assertEquals("1.2.0", out.getString("version"));
        assertEquals(12, out.getInt("code"));
        for (String bad : new String[]{"no-dots", "e30.bm90IGpzb24.", "e30.***."}) {
            assertThrows(Exception.class, () -> JwtUtils.mainDecode(bad));
        }
    }

    @Test
    public void permissionListsShrinkWhenGranted() {
        Application ctx = RuntimeEnvironment.getApplication();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, CheckPermissionUtils.checkPermissionScan(ctx));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                CheckPermissionUtils.checkPermissionVideo(ctx));
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, CheckPermissionUtils.checkPermissionScan(ctx).length);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, CheckPermissionUtils.checkPermissionVideo(ctx));
    }

    private static String qrDataUrl(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private static void poll(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppRule.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void qrImageTextReachesThePage() throws Exception {
        ShadowWebView web = shadowOf(app.start().webController.systemView);
        Utils.decodeQRCodeFromUrl(qrDataUrl("https://m.example.com/qr"));
        poll(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("onQRCodeResult(\"https:\\/\\/m.example.com\\/qr\")"));
        assertEquals("https://m.example.com/", web.getLastLoadedUrl());
    }

    @Test
    public void qrUrlOpensInWebViewWhenConfigured() throws Exception {
        MainActivity a = app.start(c -> c.getJSONObject("longPress").put("qecodeOpenWeb", "1"));
        ShadowWebView web = shadowOf(a.webController.systemView);
        Utils.decodeQRCodeFromUrl(qrDataUrl("https://m.example.com/qr"));
        poll(() -> "https://m.example.com/qr".equals(web.getLastLoadedUrl()));
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void networkLossShowsNoNetPage() {
        MainActivity a = app.start();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRule.idle();
        assertEquals(-1, a.netState);
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview_nonet).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRule.idle();
        assertEquals(1, a.netState);
        assertEquals(View.GONE, a.findViewById(R.id.webview_nonet).getVisibility());
    }
}
