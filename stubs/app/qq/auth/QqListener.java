// Stand-in for the QQ sign-in SDK (not served by any registry): the callback of a sign-in or
// user info request.
package app.qq.auth;

public interface QqListener {
    void onComplete(Object response);

    void onError(QqError error);

    void onCancel();
}
