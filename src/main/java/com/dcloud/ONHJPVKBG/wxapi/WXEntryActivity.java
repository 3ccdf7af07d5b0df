/*
 * Takes the intent that WeChat delivers after a login or share and lets the shared WXManager.wxApi
 * parse it, with this activity as the event handler. The activity finishes in that same call, so
 * it never shows content. A login response becomes an auth code, or null on any error, for
 * WXManager. Every other response becomes a short text for the page.
 */
package com.dcloud.ONHJPVKBG.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.sdk.WXManager;

/**
 * WeChat starts this activity (found by its name) with login and share results,
 * passes them to WXManager and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery, so a later re-creation reads
        // this result and not the earlier one.
        setIntent(intent);
        handleResult(intent);
    }

    // handleIntent calls onResp synchronously, so the activity can close right after
    private void handleResult(Intent intent) {
        try {
            // Without an initialized API the intent is ignored, but the activity still finishes.
            if (WXManager.wxApi != null) {
                WXManager.wxApi.handleIntent(intent, this);
            }
        } catch (Exception e) {
            Log.w(TAG, "handleIntent failed", e);
        }
        // finish also runs after a caught failure.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp type:" + resp.getType() + " errCode:" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            // Only ERR_OK passes the code on. A cancel, a denial and any other error all report
            // null.
            WXManager.onAuthResult(resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null);
        } else {
            // errStr is preferred. Without it the page gets "errCode:" followed by the numeric
            // code.
            WXManager.notifyWebView(resp.errStr != null ? resp.errStr : "errCode:" + resp.errCode);
        }
    }
}
