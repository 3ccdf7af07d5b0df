// Stand-in for the QQ sign-in SDK (not served by any registry): the user info request. The
// sign-in service is not rebuilt here, so the answer holds only what the session knows (openid).
package app.qq.api;

import android.content.Context;
import android.os.Handler;

import app.qq.auth.QqError;
import app.qq.auth.QqListener;
import app.qq.auth.QqToken;

import org.json.JSONException;
import org.json.JSONObject;

public class QqUserInfo {
    private final Context context;
    private final QqToken token;

    public QqUserInfo(Context context, QqToken token) {
        this.context = context;
        this.token = token;
    }

    /** Answers on the main thread: onComplete({"openid": ...}), or onError without a valid session. */
    public void requestUserInfo(final QqListener listener) {
        final Object answer = answer();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer instanceof QqError) {
                    listener.onError((QqError) answer);
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }

    // What the session holds when the request is made.
    private Object answer() {
        if (!token.isSessionValid()) {
            return new QqError(-1, "QQ session missing or expired", null);
        }
        try {
            JSONObject info = new JSONObject();
            info.put("openid", token.getOpenId());
            return info;
        } catch (JSONException e) {
            return new QqError(-4, e.getMessage(), null);
        }
    }
}
