// Stand-in for the QQ sign-in SDK (not served by any registry): the signed-in session
// (app id, access token with its expiry, openid).
package app.qq.auth;

public class QqToken {
    private final String appId;
    private String accessToken;
    private long expiresAt;
    private String openId;

    QqToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    /** expiresIn: seconds from now, as QQ returns it; not a number throws NumberFormatException. */
    void setAccessToken(String accessToken, String expiresIn) {
        long seconds = Long.parseLong(expiresIn.trim());
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + seconds * 1000L;
    }

    void setOpenId(String openId) {
        this.openId = openId;
    }

    /** A token is set, has not expired, and an openid is known. */
    public boolean isSessionValid() {
        return accessToken != null && !accessToken.isEmpty() && openId != null
                && System.currentTimeMillis() < expiresAt;
    }
}
