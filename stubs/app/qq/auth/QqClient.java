// Stand-in for the QQ sign-in SDK (not served by any registry): hands the sign-in request to
// the QQ app and reads its answer; keeps the session it returns. The sign-in service itself is
// not rebuilt here.
package app.qq.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QqClient {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    public static final int REQUEST_LOGIN = 11101;
    public static final String EXTRA_APP_ID = "client_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_RESPONSE = "key_response";

    private final QqToken token;

    private QqClient(String appId) {
        this.token = new QqToken(appId);
    }

    /** The context is not kept: each call takes the one it needs. */
    public static QqClient create(String appId, Context context) {
        return new QqClient(appId);
    }

    public boolean isQqInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the QQ app to sign in; its answer comes back through handleResultData. */
    public void login(Activity activity, String scope, QqListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(EXTRA_APP_ID, token.getAppId());
        intent.putExtra(EXTRA_SCOPE, scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new QqError(-1, "QQ cannot take the sign-in request", e.getMessage()));
        }
    }

    /** Reads the QQ app's answer to request 11101: a JSON string in extra key_response. */
    public static void handleResultData(int requestCode, int resultCode, Intent data, QqListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return;
        }
        String response = data.getStringExtra(EXTRA_RESPONSE);
        if (response == null) {
            listener.onError(new QqError(-1, "QQ answered without a response", null));
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new QqError(-4, "QQ response is not JSON: " + e.getMessage(), response));
        }
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QqToken getQqToken() {
        return token;
    }
}
