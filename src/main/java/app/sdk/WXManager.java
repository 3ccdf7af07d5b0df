/*
 * Wraps the WeChat Open SDK for the main activity: login, image and webpage sharing, and
 * mini-program launch, all held in static state. initialize must run first; it stores the
 * activity, reads the app ID and key from manifest metadata, and creates and registers the IWXAPI,
 * and the entry points that check isEnabled return early until that has succeeded. Login goes from
 * requestLogin through onAuthResult to worker threads that exchange the code for a token and a
 * user profile, then posts MESSAGE_WX_AUTH to the activity handler; callbackAuthResult hands the
 * result to the web view. Sharing parks its content in static fields, shows a bottom dialog to
 * pick the target, downloads any image on a worker thread, and posts MESSAGE_WX_DOWNLOAD;
 * sendPendingShare then sends whatever the download left behind.
 */
package app.sdk;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import com.dcloud.ONHJPVKBG.R;
import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.LaunchMiniProgramModule;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.ui.ResourceIdType;

import bottomdialog.BottomDialog;
import bottomdialog.BottomDialogItem;
import bottomdialog.OnItemClickListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WXManager {
	/**
	 * Set by initialize; toasts, resources and handler messages all go through this activity.
	 */
	public static MainActivity activity;
	public static String appId = "", appKey = "";
	/**
	 * Stays null when no app ID is configured, which is why the public entry points check
	 * isEnabled before touching it.
	 */
	public static IWXAPI wxApi;
	public static boolean enabled = false;
	/**
	 * Filled by fetchAccessToken on a worker thread, and cleared at the start of each login.
	 */
	public static String accessToken = "", openId = "";
	public static String authCode = "";
	/**
	 * Raw user-profile response body; while it is empty, callbackAuthResult sends only the bare
	 * code.
	 */
	public static String userInfoJson = "";
	public static Bitmap shareImage;
	public static String shareImageUrl;
	/**
	 * Pending share state kept between the dialog choice and the end of the download; shareScene
	 * is "1" for WXSceneTimeline and anything else for WXSceneSession.
	 */
	public static String shareTitle, shareDescription, webpageUrl, thumbUrl, shareScene;
	public static Bitmap webIcon;

	public static String getAppId() {
		return appId;
	}
	public static String getAppKey() {
		return appKey;
	}
	public static String setAccessToken(String accessToken) {
		WXManager.accessToken = accessToken;
		return accessToken;
	}
	public static String setOpenId(String openId) {
		WXManager.openId = openId;
		return openId;
	}
	public static String getAuthCode() {
		return authCode;
	}
	public static MainActivity getActivity() {
		return activity;
	}

	public static void initialize(MainActivity activity) {
		WXManager.activity = activity;
		// With no WX_APPID metadata the manager stays disabled and wxApi is never created.
		appId = Utils.getMeta(WXManager.activity, "WX_APPID");
		if (appId == null || appId.isEmpty()) {
			enabled = false;
			return;
		}
		appKey = Utils.getMeta(WXManager.activity, "WX_APPKEY");
		enabled = true;
		wxApi = WXAPIFactory.createWXAPI(WXManager.activity, appId, true);
		wxApi.registerApp(appId);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void requestLogin() {
		if (!isEnabled()) return;
		if (!wxApi.isWXAppInstalled()) {
			Utils.safeShowToast(activity, "未安装微信");
			return;
		}
		// Clears the previous login so that a stale code, token or profile cannot leak into this
		// login's callback.
		authCode = "";
		userInfoJson = "";
		accessToken = "";
		openId = "";
		final SendAuth.Req req = new SendAuth.Req();
		// Requests message, userinfo, friend and contact scopes; the state value is sent with the
		// request and comes back with the response.
		req.scope = "snsapi_message,snsapi_userinfo,snsapi_friend,snsapi_contact";
		req.state = "wechat_sdk_auth";
		wxApi.sendReq(req);
	}

	public static void downloadWebIcon(final String imageUrl) {
		// Cleared first so that sendPendingShare sees null if the download fails or the response
		// is not 200.
		webIcon = null;
		Log.d("WXManager", "downloadWebImgIcon url:" + imageUrl);
		new Thread() {
			@Override
			public void run() {
				try {
					// A data URL is decoded in place from the base64 text after the first comma,
					// and any other value is fetched with an HTTP GET.
					if (imageUrl.startsWith("data:")) {//'data:image;base64,'前缀
						String base64 = imageUrl.substring(imageUrl.indexOf(","));
						Log.d("WXManager", "decodeQRCodeFromUrl base64:" + base64);
						byte[] data = Base64.decode(base64, Base64.DEFAULT);
						WXManager.setWebIcon(BitmapFactory.decodeByteArray(data, 0, data.length));
					} else {
						URL url = new URL(imageUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setRequestMethod("GET");
						// Only an HTTP 200 response is decoded; any other status leaves webIcon
						// null.
						if (conn.getResponseCode() == 200) {
							InputStream inStream = conn.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(inStream);
							inStream.close();
							WXManager.setWebIcon(bitmap);
						}
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					WXManager.setWebIcon(null);
				} finally {
					// Posted in every case, success or failure, so the activity is always told
					// that this download has finished.
					WXManager.getActivity().handler.sendEmptyMessage(MainActivity.MESSAGE_WX_DOWNLOAD);
				}
			}
		}.start();
	}

	public static Bitmap setWebIcon(Bitmap webIcon) {
		WXManager.webIcon = webIcon;
		return webIcon;
	}

	public static void downloadShareImage(final String imageUrl) {
		// Same flow as downloadWebIcon, except that the result goes to shareImage.
		shareImage = null;
		Log.d("WXManager", "downloadShareImg url:" + imageUrl);
		new Thread() {
			@Override
			public void run() {
				try {
					if (imageUrl.startsWith("data:")) {//'data:image;base64,'前缀
						String base64 = imageUrl.substring(imageUrl.indexOf(","));
						Log.d("WXManager", "decodeQRCodeFromUrl base64:" + base64);
						byte[] data = Base64.decode(base64, Base64.DEFAULT);
						WXManager.setShareImage(BitmapFactory.decodeByteArray(data, 0, data.length));
					} else {
						URL url = new URL(imageUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setRequestMethod("GET");
						if (conn.getResponseCode() == 200) {
							InputStream inStream = conn.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(inStream);
							inStream.close();
							WXManager.setShareImage(bitmap);
						}
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					WXManager.setShareImage(null);
				} finally {
					WXManager.getActivity().handler.sendEmptyMessage(MainActivity.MESSAGE_WX_DOWNLOAD);
				}
			}
		}.start();
	}

	public static Bitmap setShareImage(Bitmap shareImage) {
		WXManager.shareImage = shareImage;
		return shareImage;
	}

	/**
	 * A downloaded image is sent as a picture, and a downloaded icon sends the pending webpage and
	 * then clears all webpage fields. shareImage is cleared at the end whatever happens, so each
	 * download is sent at most once.
	 */
	public static void sendPendingShare() {
		Log.d("WXManager", "onDownloadImg");
		if (shareImage != null) {
			sendPicture(shareScene, shareImage);
		}
		if (webIcon != null) {
			sendWebpage(shareTitle, shareDescription, webpageUrl, shareScene, webIcon);
			shareTitle = null;
			shareDescription = null;
			webpageUrl = null;
			thumbUrl = null;
			webIcon = null;
			shareScene = null;
		}
		shareImage = null;
	}

	public static void callbackAuthResult() {
		String paramStr = "";
		// When a profile was fetched, the code, openid, token and parsed profile go out as
		// URL-encoded JSON; a failure while building it sends an empty string. Without a profile,
		// only the code string is sent.
		if (!userInfoJson.isEmpty()) {
			JSONObject json = new JSONObject();
			try {
				json.put("code", authCode);
				json.put("openid", openId);
				json.put("access_token", accessToken);
				json.put("userinfo", new JSONObject(userInfoJson));
				paramStr = json.toString();
				paramStr = URLEncoder.encode(paramStr, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				paramStr = "";
			}
			WebViewInjectInterface.instance.onWXLoginResult(paramStr);
		} else {
			WebViewInjectInterface.instance.onWXLoginResult(authCode);
		}
	}

	/**
	 * A null code means the user cancelled: it is replaced by "" and a cancel toast is shown. An
	 * empty code, or a missing app key (needed as the token secret), reports straight back to the
	 * web view without any network call.
	 */
	public static void onAuthResult(String authCode) {
		if (authCode != null) {
			Toast.makeText(activity, "授权成功", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, "取消授权", Toast.LENGTH_LONG).show();
			authCode = "";
		}
		WXManager.authCode = authCode;
		if (authCode.isEmpty()) {
			callbackAuthResult();
			return;
		}
		if (appKey == null || appKey.isEmpty()) {
			callbackAuthResult();
			return;
		}
		fetchAccessToken();
	}

	public static void fetchAccessToken() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The code is exchanged for a token with the app ID and key. The key is masked
					// in the log line below so the secret never reaches logcat.
					String accessTokenUrl = String.format(
						"https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
						getAppId(),
						getAppKey(),
						getAuthCode());
					Log.d("WXManager", "getAccessToekn accessTokenUrl:" + accessTokenUrl.replace("secret=" + getAppKey(), "secret=***"));
					URL url = new URL(accessTokenUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == 200) {
						InputStream inStream = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						br.close();
						String string = sb.toString();
						Log.d("WXManager", "getAccessToekn back");
						JSONObject json = new JSONObject(string);
						// Token and openid are stored only when the response carries access_token;
						// an error body leaves both empty from requestLogin.
						if (json.has("access_token")) {
							setAccessToken(json.getString("access_token"));
							setOpenId(json.getString("openid"));
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after success and failure alike, so fetchUserInfo always follows on
					// this same worker thread.
					onTokenFetched();
				}
			}
		}.start();
	}

	public static void onTokenFetched() {
		fetchUserInfo();
	}

	public static void fetchUserInfo() {
		// Without a token there is no profile to fetch, but MESSAGE_WX_AUTH is still posted so the
		// login flow always ends with a handler message.
		if (accessToken == null || accessToken.isEmpty()) {
			activity.handler.sendEmptyMessage(MainActivity.MESSAGE_WX_AUTH);
			return;
		}
		try {
			String userInfoUrl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
			Log.d("WXManager", "getUserInfo userInfoUrl:" + userInfoUrl.replace(accessToken, "***"));
			URL url = new URL(userInfoUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				InputStream inStream = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				String string = sb.toString();
				string = new String(string.getBytes("UTF-8"));
				Log.d("WXManager", "getUserInfo 111 back:" + string);
				userInfoJson = string;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Posted from the worker thread after every attempt, so the activity's handler
			// continues the login on its own thread.
			activity.handler.sendEmptyMessage(MainActivity.MESSAGE_WX_AUTH);
		}
	}

	/**
	 * Only the URL is stored here; the image is downloaded after the user picks a target in the
	 * dialog.
	 */
	public static void startShareImage(String imageurl) {
		if (!isEnabled()) return;
		if (!wxApi.isWXAppInstalled()) {
			Utils.safeShowToast(activity, "未安装微信");
			return;
		}
		shareImageUrl = imageurl;
		showShareDialog();
	}

	// The scene is picked later in the share dialog, so the scene argument is not stored here
	public static void shareWebpage(String title, String description, String url, String scene, String thumb) {
		if (!isEnabled()) return;
		if (!wxApi.isWXAppInstalled()) {
			Utils.safeShowToast(activity, "未安装微信");
			return;
		}
		shareTitle = title;
		shareDescription = description;
		webpageUrl = url;
		thumbUrl = thumb;
		showShareDialog();
	}

	/**
	 * Button 1 maps to scene "2" (WXSceneSession) and button 2 maps to scene "1"
	 * (WXSceneTimeline), because sendWebpage and sendPicture treat only "1" as timeline.
	 */
	static class ClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(BottomDialogItem item) {
			switch (item.getId()) {
				case R.id.bottom_wxshare_btn_1:
					onShareTargetChosen("2");
					break;
				case R.id.bottom_wxshare_btn_2:
					onShareTargetChosen("1");
					break;
				default:
					break;
			}
		}
	}

	static class CancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the dialog restores the activity's decor bar.
			MainActivity.instance.setupDecorBar();
		}
	}

	@SuppressLint("RestrictedApi")
	public static void showShareDialog() {
		SupportMenuInflater inflater = new SupportMenuInflater(MainActivity.instance);
		MenuBuilder menu = new MenuBuilder(MainActivity.instance);
		inflater.inflate(R.menu.menu_wxshare, menu);
		List<MenuItem> itemlist = new ArrayList<MenuItem>(menu.size());
		// i is incremented before the lookup, so items are looked up by resource name as
		// bottom_wxshare_btn_1 up to bottom_wxshare_btn_N, where N is menu.size(). With two menu
		// entries this finds btn_1 and btn_2.
		for (int i = 0; i < menu.size();) {
			i++;
			MenuItem item = menu.findItem(MainActivity.getResId("bottom_wxshare_btn_" + i, ResourceIdType.class));
			item.setVisible(true);
			itemlist.add(item);
		}
		final BottomDialog dialog = new BottomDialog(MainActivity.instance);
		dialog.setTitle("分享到");
		dialog.setLayout(0);
		dialog.setOrientation(0);
		dialog.setCancelable(true);
		dialog.setMenu(menu, new ClickListener());
		dialog.setOnCancelListener(new CancelListener());
		dialog.show();
	}

	public static void onShareTargetChosen(String scene) {
		shareWithScene(scene);
	}

	public static void shareWithScene(String scene) {
		// A pending image URL takes precedence over a pending webpage. Each branch clears what it
		// consumed, so a second dialog pick sends nothing again.
		if (shareImageUrl != null) {
			shareScene = scene;
			downloadShareImage(shareImageUrl);
			shareImageUrl = null;
		} else if (shareTitle != null) {
			// With no thumbnail URL, the bundled share_img drawable is used and the page is sent
			// at once. Otherwise the scene is saved and sending waits for the icon download.
			if (thumbUrl == null || thumbUrl.isEmpty()) {
				Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_img);
				sendWebpage(shareTitle, shareDescription, webpageUrl, scene, bitmap);
				shareTitle = null;
				shareDescription = null;
				webpageUrl = null;
				thumbUrl = null;
			} else {
				shareScene = scene;
				downloadWebIcon(thumbUrl);
				thumbUrl = null;
			}
		}
	}

	/**
	 * Tries PNG first, then JPEG at quality 100, 90 and so on down to 20 while the size stays over
	 * the limit, which is at most nine JPEG tries. The quality-20 output is returned even if it is
	 * still over the limit.
	 */
	public static byte[] compressToLimit(Bitmap bitmap, int limitBytes) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length > limitBytes) {
			if (options == 10) {
				break;
			}
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		return baos.toByteArray();
	}

	public static String createTransaction(final String type) {
		// Makes the type followed by the current time in milliseconds, or just the digits when
		// type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}

	public static void sendWebpage(String title, String description, String url, String scene, Bitmap bitmap) {
		WXWebpageObject wxWebpage = new WXWebpageObject();
		wxWebpage.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(wxWebpage);
		message.title = title;
		message.description = description;
		// The thumbnail is kept near 32 KB through compressToLimit.
		message.thumbData = compressToLimit(bitmap, 32 * 1024);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = createTransaction("webpage");
		req.message = message;
		req.scene = scene.equals("1") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	public static void notifyWebView(String format) {
		WebViewInjectInterface.instance.onWXResult();
	}

	public static void sendPicture(String type, Bitmap bmp) {
		if (!isEnabled()) return;
		if (!wxApi.isWXAppInstalled()) {
			Utils.safeShowToast(activity, "未安装微信");
			return;
		}
		Log.i("WXManager", "********** begin doSharePic ********** ");
		int mTargetScene;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// 设置想要的大小
		int newWidth = 800;
		// Width 800 is kept and the aspect ratio preserved, e.g. 1600x1200 gives 800x600. Images
		// 800 wide or narrower are left at their own size.
		int newHeight = height * newWidth / width;
		if (width > newWidth) {
			Log.i("WXManager", "********** picWidth > 800 scale the image ********** ");
			bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
		}
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		int thumbWidth = 150;
		// The ratio comes from the original size, so 1600x1200 gives a 150x112 thumbnail
		// (180000/1600 truncates to 112).
		int thumbHeight = height * thumbWidth / width;
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumbWidth, thumbHeight, true);
		// Recycled once the thumbnail has been made; the WXImageObject above was built from this
		// bitmap before the call.
		bmp.recycle();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// 控制在32k一下
		if (baos.size() > 32 * 1024) {
			baos = new ByteArrayOutputStream();
			thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
		for (int i = 0; baos.size() > 32 * 1024; i++) {
			if (i >= 7) {
				break;
			}
			baos = new ByteArrayOutputStream();
			thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100 - 12 * (i + 1), baos);
		}
		msg.thumbData = baos.toByteArray();
		thumbBmp.recycle();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "WECHAT_SHARE_IMAGE";
		req.message = msg;
		if (type.equals("1")) {
			mTargetScene = SendMessageToWX.Req.WXSceneTimeline; // 分享到朋友圈
		} else {
			mTargetScene = SendMessageToWX.Req.WXSceneSession; // 分享到微信好友
		}
		req.scene = mTargetScene;
		if (wxApi != null) {
			wxApi.sendReq(req);
		} else {
			Log.i("WeChatManager", "********** no weChatapi ********** ");
		}
	}

	public static void launchMiniProgram(String originUserName, String originPath) {
		if (!isEnabled()) return;
		LaunchMiniProgramModule config = AppConfig.Instance.launchMiniProgram;
		// Launching needs the launchMiniProgram config with open set to "1"; without it the call
		// does nothing.
		if (config == null || !config.open.equals("1")) {
			return;
		}
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = originUserName;
		// A null or empty path is left unset on the request.
		if (originPath != null && !originPath.isEmpty()) {
			req.path = originPath;
		}
		// Always opens the release build of the mini program.
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
		wxApi.sendReq(req);
	}
}
