package com.myapp.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.dcloud.ONHJPVKBG.wxapi.WXEntryActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.sdk.QqLogin;
import app.sdk.WXManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest {
    private final AppRule app = new AppRule();
    private final WebViewInjectInterface page = WebViewInjectInterface.instance;
    private final List<BaseReq> sent = new ArrayList<>();
    private MainActivity activity;

    @After
    public void reset() {
        WXManager.enabled = false;
        WXManager.wxApi = null;
        WXManager.appId = WXManager.appKey = "";
        QqLogin.hasAppId = false;
        QqLogin.tencent = null;
    }

    private void start(String metaKey) {
        Application a = RuntimeEnvironment.getApplication();
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData.putString(metaKey, "id1");
        activity = app.start();
        assertEquals("id1", Utils.getMeta(activity, metaKey));
    }

    // Records what is sent to WeChat; WeChat counts as installed if asked
    private void wxRecorder(boolean installed) {
        IWXAPI real = WXManager.wxApi;
        WXManager.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
            if (m.getName().equals("sendReq")) return sent.add((BaseReq) args[0]);
            if (installed && m.getName().equals("isWXAppInstalled")) return true;
            return m.invoke(real, args);
        });
    }

    private String js() {
        AppRule.idle();
        return shadowOf(activity.webController.systemView).getLastEvaluatedJavascript();
    }

    private static String call(String fn, String arg) {
        return "typeof " + fn + " === 'function' && " + fn + "(" + arg + ")";
    }

    // The intent WeChat starts WXEntryActivity with
    private static Intent fromWeChat(BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp";
        return new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    @Test
    public void wxLoginWithoutWeChatOnlyToasts() {
        start("WX_APPID");
        wxRecorder(false);
        page.wxLogin();
        AppRule.idle();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void weChatLoginAnswerReachesPage() {
        start("WX_APPID");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).create();
        assertEquals(call("onWXLoginResult", "\"c0de\""), js());
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).create();
        assertEquals(call("onWXLoginResult", "\"\""), js());
    }

    @Test
    public void qqTokenReachesPage() throws Exception {
        start("QQ_APPID");
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
        page.qqLogin();
        AppRule.idle();
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11101, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("key_response",
                "{\"access_token\":\"tok\",\"expires_in\":\"7776000\",\"openid\":\"oid\"}"));
        String js = js();
        assertTrue(js, js.startsWith("typeof onQqLogin === 'function' && onQqLogin(\""));
        JSONObject got = new JSONObject(URLDecoder.decode(js.substring(js.indexOf("(\"") + 2, js.length() - 2), "UTF-8"));
        assertEquals("oid", got.getString("openid"));
        assertEquals("tok", got.getString("access_token"));
    }

    @Test
    public void wxSharesGoToChosenScene() throws Exception {
        start("WX_APPID");
        wxRecorder(true);
        page.wxShareWebpage("T", "D", "https://m.example.com/a", "0", "");
        AppRule.pick("微信好友");
        SendMessageToWX.Req web = (SendMessageToWX.Req) sent.get(0);
        assertEquals("a thumbnail within WeChat's 32 KB stays PNG", (byte) 0x89, web.message.thumbData[0]);
        assertEquals(SendMessageToWX.Req.WXSceneSession, web.scene);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        page.wxShareImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        AppRule.pick("朋友圈");
        AppRule.waitFor(() -> sent.size() > 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(1)).scene);
    }

    @Test
    public void scanAndShareResultsReachPage() {
        activity = app.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.scanQRCode();
        AppRule.idle();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCAN, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", "hello"));
        assertEquals(call("onQRCodeResult", "\"hello\""), js());

        page.share("hi");
        AppRule.idle();
        IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SYSTEM_SHARE, share.requestCode);
        assertEquals("hi", share.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(call("onShareReturn", ""), js());
    }
}
