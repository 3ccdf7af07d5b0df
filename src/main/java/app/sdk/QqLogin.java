/*
 * Runs QQ login for the main activity and passes the result to the web view. init reads the
 * QQ_APPID meta value and creates the client. login starts authorization, and the activity must
 * forward its results to onActivityResult so that loginListener receives them. On success, the
 * token and openid are stored on the client and user info is requested. userInfoListener then
 * wraps openid, token and user info into URL-encoded JSON for the web view bridge. All state is
 * static, so init must run before login.
 */
package app.sdk;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.qq.api.QqUserInfo;
import app.qq.auth.QqClient;
import app.qq.auth.QqError;
import app.qq.auth.QqListener;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.webview.WebViewInjectInterface;

import java.net.URLEncoder;

import org.json.JSONObject;

public class QqLogin {
    public static QqClient tencent;
    public static QqUserInfo userInfoClient = null;
    public static MainActivity activity;
    /**
     * Stays false until init finds a non-empty app id, and login does nothing while it is false.
     */
    public static boolean hasAppId = false;

    public static MainActivity getActivity() {
        return activity;
    }

    public static void init(MainActivity mainActivity) {
        activity = mainActivity;
        String appId = Utils.getMeta(activity, "QQ_APPID");
        // A missing or empty app id returns before creating a client, so tencent keeps whatever
        // value it had before.
        if (appId == null || appId.isEmpty()) {
            hasAppId = false;
            return;
        }
        tencent = QqClient.create(appId, activity);
        hasAppId = true;
    }

    public static boolean isConfigured() {
        return hasAppId;
    }
    //登录监听器
    public static QqListener loginListener = new DefaultCallback() {
        // Reached only for non-empty JSON through DefaultCallback. saveToken runs first so that
        // getQqToken hands the new token to the user-info request.
        @Override
        public void onSuccess(JSONObject obj) {
            Toast.makeText(getActivity(), "授权成功", Toast.LENGTH_LONG).show();
            saveToken(obj);
            //获取用户信息
            userInfoClient = new QqUserInfo(getActivity(), tencent.getQqToken());
            userInfoClient.requestUserInfo(userInfoListener);
        }
    };

    //用户信息监听器
    public static QqListener userInfoListener = new QqListener() {
        // Only failures show a toast. Cancelling does nothing, and the web view is not notified in
        // either case.
        @Override
        public void onError(QqError tencentError) {
            Toast.makeText(getActivity(), tencentError.message+"--------------", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(Object o) {
            // Results that are not JSON objects are dropped without any call to the web view.
            if (o instanceof JSONObject) {
                notifyWebView(tencent.getAccessToken(), tencent.getOpenId(), (JSONObject) o);
            }
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Passes only non-null, non-empty results on to onSuccess, and ignores errors and cancels
     * unless a subclass overrides them.
     */
    public static abstract class DefaultCallback implements QqListener {
        @Override
        public void onComplete(Object obj) {

            if (obj == null) {
                return;
            }
            JSONObject object = (JSONObject) obj;
            if (object != null && object.length() == 0) {
                return;
            }
            this.onSuccess(object);
        }

        public abstract void onSuccess(JSONObject object);

        @Override
        public void onError(QqError uiError) {}

        @Override
        public void onCancel() {}
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the activity can forward every result here.
        if (requestCode == QqClient.REQUEST_LOGIN) {
            QqClient.handleResultData(requestCode, resultCode, data, loginListener);
        }
    }

    public static void login() {
        if (!isConfigured()) {
            return;
        }
        if (!tencent.isQqInstalled(activity)) {
            Utils.safeShowToast(activity, "未安装QQ");
            return;
        }
        tencent.login(activity, "all", loginListener);
    }

    public static void notifyWebView(String token, String openID, JSONObject userInfo) {
        JSONObject resp = new JSONObject();
        String result;
        try {
            resp.put("openid", openID);
            resp.put("access_token", token);
            resp.put("userinfo", userInfo);
            // The whole JSON is URL-encoded, so for example {"openid":"x"} becomes
            // %7B%22openid%22%3A%22x%22%7D.
            result = URLEncoder.encode(resp.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            // On failure an empty string is still sent, so the web view always gets a callback.
            result = "";
        }
        //login ret值
        WebViewInjectInterface.instance.onQqLogin(result);
    }

    public static void saveToken(JSONObject obj) {

        try {
            // getString throws when a key is missing. The empty catch then skips saving, and the
            // client keeps its previous token.
            String token = obj.getString("access_token");
            String expires = obj.getString("expires_in");
            String openId = obj.getString("openid");
            // The token and openid are applied only when all three values are non-empty.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);

            }
        } catch (Exception e) {
        }

    }
}
