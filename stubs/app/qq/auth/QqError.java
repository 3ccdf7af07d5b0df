// Stand-in for the QQ sign-in SDK (not served by any registry): an error handed to
// QqListener.onError.
package app.qq.auth;

public class QqError {
    public int code;
    public String message;
    public String detail;

    public QqError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
