package com.myapp.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.myapp.wrap.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private final AppRule app = new AppRule();

    @Before
    public void forgetFileProviderRootsAndGrantStorage() throws Exception {
        // FileProvider caches its roots statically: drop those of an earlier test's data dir
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // Menu item labels of the latest bottom-sheet dialog: texts inside clickable cells.
    private static List<TextView> items(View v, List<TextView> out) {
        if (v instanceof TextView && ((View) v.getParent()).isClickable()) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) items(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> titles() {
        List<String> t = new ArrayList<>();
        for (TextView v : items(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) t.add(v.getText().toString());
        return t;
    }

    private static void longPress(WebView wv, int type, String extra) {
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
    }

    private static String qrDataUrl(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = m.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressQrCodeGoesToPageOrOpensUrl() throws Exception {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        String qr = qrDataUrl("https://m.example.com/qr");
        longPress(wv, WebView.HitTestResult.IMAGE_TYPE, qr);
        AppRule.pick("识别二维码");
        AppRule.waitFor(() -> String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains("onQRCodeResult(\"https:\\/\\/m.example.com\\/qr\")"));
        assertEquals("https://m.example.com/", shadowOf(wv).getLastLoadedUrl());
        AppConfig.Instance.longPress.qecodeOpenWeb = "1";
        longPress(wv, WebView.HitTestResult.IMAGE_TYPE, qr);
        AppRule.pick("识别二维码");
        AppRule.waitFor(() -> "https://m.example.com/qr".equals(shadowOf(wv).getLastLoadedUrl()));
    }

    @Test
    public void longPressImageOffersAllowedItemsThatAct() throws Exception {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        longPress(wv, WebView.HitTestResult.IMAGE_TYPE, PNG);
        assertEquals(Arrays.asList("识别二维码", "分享图片到微信", "保存图片", "复制图片链接", "分享图片"), titles());
        AppRule.pick("复制图片链接");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PNG, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        longPress(wv, WebView.HitTestResult.IMAGE_TYPE, PNG);
        AppRule.pick("保存图片");
        String saved = ShadowToast.getTextOfLatestToast();
        File pic = new File(saved.substring(6));
        assertTrue(saved, saved.startsWith("图片已保存至") && pic.length() > 0);
        // beside the http images, and scanned so the gallery lists it
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pic.getParentFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(pic.getAbsolutePath()));
        longPress(wv, WebView.HitTestResult.IMAGE_TYPE, "https://m.example.com/a.png");
        AppRule.pick("保存图片");
        assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals("开始保存图片", ShadowToast.getTextOfLatestToast());

        longPress(wv, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, PNG);
        AppRule.pick("分享图片");
        AppRule.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SYSTEM_SHARE_IMG, r.requestCode);
        Intent send = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.dcloud.ONHJPVKBG.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("onShareImgReturn()"));

        AppConfig.Instance.longPress.wxShareImg = "0";
        AppConfig.Instance.longPress.downloadImg = "0";
        longPress(wv, WebView.HitTestResult.IMAGE_TYPE, "https://m.example.com/a.png");
        assertEquals(Arrays.asList("识别二维码", "复制图片链接", "分享图片"), titles());
    }

    @Test
    public void longPressLinkOpensOrCopies() {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        String url = "https://m.example.com/p?id=1";
        longPress(wv, WebView.HitTestResult.SRC_ANCHOR_TYPE, url);
        assertEquals(Arrays.asList("在浏览器打开", "复制链接"), titles());
        AppRule.pick("在浏览器打开");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
        longPress(wv, WebView.HitTestResult.SRC_ANCHOR_TYPE, url);
        AppRule.pick("复制链接");
        assertEquals(url, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static WebChromeClient.FileChooserParams params(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserPicksPictureOrCancels() throws Exception {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        WebChromeClient cc = shadowOf(wv).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        assertTrue(cc.onShowFileChooser(wv, got::add, params(false, "image/*")));
        assertEquals(Arrays.asList("拍照", "图片", "文件"), titles());
        AppRule.pick("图片");
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_IMG_PICKER, r.requestCode);
        Intent get = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        Uri pic = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(pic));
        assertArrayEquals(new Uri[]{pic}, got.get(0));

        cc.onShowFileChooser(wv, got::add, params(false, "image/*"));
        ShadowDialog.getLatestDialog().cancel();
        AppRule.idle();
        assertEquals(2, got.size());
        assertNull(got.get(1));
    }

    @Test
    public void captureAsksCameraThenReturnsThePhoto() throws Exception {
        MainActivity a = app.start();
        WebView wv = a.webController.systemView;
        WebChromeClient cc = shadowOf(wv).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        String[] cam = {Manifest.permission.CAMERA};
        cc.onShowFileChooser(wv, got::add, params(true, "image/*"));
        assertEquals(MainActivity.REQUEST_CAMERA_PICKER_PERM, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(cam);
        a.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA_PICKER_PERM, cam, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CAMERA_PICKER, r.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dcloud.ONHJPVKBG.fileprovider", out.getAuthority());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got.get(0));
    }
}
