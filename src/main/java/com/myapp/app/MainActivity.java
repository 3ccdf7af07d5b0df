/*
 * Hosts a web page inside a configurable shell activity. onCreate reads the modules of
 * AppConfig.Instance and builds the toolbar, drawer, dropdown panel, bottom navigation, refresh,
 * loading indicator, privacy, ad and guide views around the WebViewSwitcher held in webController.
 * Public methods let pages and other classes drive navigation, downloads, scanning, sharing, image
 * saving and file choosing. Each of these that needs a runtime permission stores its input in a
 * field, asks for the permission, and runs a no-argument task method either at once or when
 * EasyPermissions reports the grant. Results of started activities come back through
 * onActivityResult and go to webController, Utils or WebViewInjectInterface. The ad and guide
 * overlays can both be up at start, and applyUiState styles the window only after both are gone.
 */
package com.myapp.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.download.DownloadMonitor;
import app.net.NetStateUtils;
import app.qq.auth.QqClient;
import app.sdk.PushInit;
import app.sdk.QqLogin;
import app.sdk.SdkFlags;
import app.sdk.UmengInit;
import app.sdk.WXManager;
import app.ui.GuideVpAdapter;
import app.ui.MainHandler;
import app.ui.ResourceIdType;
import app.ui.downlist.DownlistAdapter;
import app.ui.downlist.DownlistItemListener;
import app.ui.navlist.NavlistAdapter;
import app.ui.navlist.NavlistItemListener;
import app.update.AppUpdater;
import app.webview.WebViewSwitcher;

import bottomdialog.BottomDialog;
import bottomdialog.BottomDialogItem;
import bottomdialog.OnItemClickListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dcloud.ONHJPVKBG.R;
import com.google.android.material.navigation.NavigationView;
import com.myapp.network.NetBroadcastReceiver;
import com.myapp.service.KillSelfService;
import com.myapp.utils.CheckPermissionUtils;
import com.myapp.utils.IconFontUtils;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.ADModule;
import com.myapp.wrap.config.AppBarModule;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.BackBtnModule;
import com.myapp.wrap.config.BottomDialogModule;
import com.myapp.wrap.config.BottomNavModule;
import com.myapp.wrap.config.ButtonItem;
import com.myapp.wrap.config.DownMenuModule;
import com.myapp.wrap.config.GuideModule;
import com.myapp.wrap.config.HideBottomModule;
import com.myapp.wrap.config.InstallTipModule;
import com.myapp.wrap.config.LoadingStyleModule;
import com.myapp.wrap.config.LongPressModule;
import com.myapp.wrap.config.NavMenuModule;
import com.myapp.wrap.config.NoNetModule;
import com.myapp.wrap.config.PrivacyModule;
import com.myapp.wrap.config.RefreshModule;
import com.myapp.wrap.config.StatusBarModule;
import com.myapp.wrap.config.SwipeBackModule;
import com.myapp.wrap.config.UserAgentModule;
import com.myapp.wrap.dibaqu.ConfigAdapter;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.wang.avi.AVLoadingIndicatorView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.graphics.drawable.DrawableCompat;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.jingbin.progress.WebProgress;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The three interfaces let this activity receive runtime permission outcomes from EasyPermissions,
 * network state pushes through onNetChange, and guide pager events through the onPage* methods.
 */
public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, NetBroadcastReceiver.NetChangeListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "MainActivity";
    // 常量定义
    static {
        // Runs once when the class is first initialized, before any instance exists; if the native
        // library cannot be found, class loading fails with UnsatisfiedLinkError and the activity
        // never starts.
        System.loadLibrary("tbs");
    }
    // 权限请求码
    public static final int REQUEST_CAMERA_PERM = 101;
    public static final int REQUEST_DOWNLOAD_PERM = 102;
    public static final int REQUEST_SAVE_PERM = 103;
    public static final int REQUEST_SYSTEM_SHARE = 104;
    public static final int REQUEST_SYSTEM_SHARE_IMG = 105;
    public static final int REQUEST_SYSTEM_SHARE_IMGS = 106;
    public static final int REQUEST_IMG_PICKER = 107;
    public static final int REQUEST_CAMERA_PICKER = 108;
    public static final int REQUEST_CAMERA_PICKER_PERM = 109;
    public static final int REQUEST_SHARE_PERM = 110;
    /**
     * Used only by onCameraTask when it starts the capture activity, so the REQUEST_SCAN branch of
     * onActivityResult reads the scan result extras.
     */
    public static final int REQUEST_SCAN = 111;
    public static final int REQUEST_DIALOG_ITEM_CLICK = 202;
    public static final int REQUEST_VIDEO_PICKER_PERM = 201;
    public static final int REQUEST_WXSHARE_PERM = 300;
    // 消息常量
    public static final int MESSAGE_QRCODE = 1;
    public static final int MESSAGE_WX_DOWNLOAD = 2;
    public static final int MESSAGE_SHARE_DOWNLOAD = 3;
    public static final int MESSAGE_WX_AUTH = 4;
    public static final int MESSAGE_WXSHARE_DOWNLOAD = 5;
    // SharedPreferences key
    public static String LOCAL_KEY_PRIVACY = "LOCAL_KEY_PRIVACY";
    /**
     * setupGuide and onPrivacyBtnClick store the string "true" under these keys; any other stored
     * value, or none, counts as not yet done.
     */
    public static String LOCAL_KEY_GUIDE = "LOCAL_KEY_GUIDE";
    // 当前网络连接状态
    public int netState;
    // 实例
    public static MainActivity instance;
    // 网络监听
    public static NetBroadcastReceiver.NetChangeListener netChangeListener;
    // Activity消息监听
    public MainHandler handler = null;

    @BindView(R.id.toolbar)
    public Toolbar mToolbar;
    @BindView(R.id.drawer_layout)
    public DrawerLayout mDrawLayout;
    @BindView(R.id.nav_menu)
    public NavigationView mNavMenu;
    @BindView(R.id.nav_list)
    public RecyclerView mNavList;
    @BindView(R.id.menu_view)
    public ConstraintLayout mMenuView;
    @BindView(R.id.menu_down)
    public NavigationView mMenudown;
    @BindView(R.id.down_list)
    public RecyclerView mDownList;
    @BindView(R.id.web_loading_ani)
    public AVLoadingIndicatorView mWebLoadingAni;
    @BindView(R.id.web_progress)
    public WebProgress mWebProgress;
    @BindView(R.id.webview_nonet)
    public ConstraintLayout mWebViewNoNet;
    @BindView(R.id.refreshLayout)
    public SmartRefreshLayout mWebviewRoot;

    /**
     * Created once in onCreate. The navigation wrappers null-check it, but the setup* methods,
     * handleBackKey and the file chooser cancel path call it directly and therefore rely on
     * onCreate having created it first.
     */
    public WebViewSwitcher webController;

    /**
     * A new receiver is created and registered on every onResume and unregistered in onPause, so
     * this field always holds the one currently registered while the activity is resumed.
     */
    public NetBroadcastReceiver netReceiver;

    /**
     * Assigned in onCreate from R.id.root_view; refreshMainView invalidates it after the delayed
     * UI refresh in applyUiState.
     */
    public ViewGroup rootViewGroup;

    // Android的返回到桌面
    public final void goHome(){
        // Sends the user to the launcher home screen in a new task without finishing this
        // activity, so the page and its state stay in memory.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.HOME");
        startActivity(intent);
    }


    // 获取当前网络的连接状态
    public final void updateNetState() {
        // NetStateUtils returns the current network state code; isNetConnect treats -1 as no
        // connection.
        netState = NetStateUtils.getNetState(this);
    }




    // 重启本应用
    public void restartSelf(long delay){
        // 需要延迟启动广播发送
        Intent intent = new Intent(this, KillSelfService.class);
        // The package name and the delay are handed to KillSelfService as extras; the service has
        // to be started before the kill below, because nothing in this process runs after
        // killProcess.
        intent.putExtra("packageName", this.getPackageName());
        intent.putExtra("delayed", delay);
        startService(intent);

        // Kills the current process right away, ending this activity and every other component in
        // the same process.
        Process.killProcess(Process.myPid());
    }


    // 退出程序，可选择先清除cookie
    public void trueExit(boolean clearCookies){

        // Cookies are cleared on the calling thread before the kill is scheduled. The kill itself
        // is posted to this thread's looper 200 ms later, so the current call and any already
        // queued messages finish first.
        if (clearCookies){
            webController.clearCookies();
        }

        // 延时杀掉进程
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, 200);

    }


    // 刷新页面
    public void reload(){
        // Reload and the navigation wrappers below do nothing, or return false, while
        // webController has not been created yet.
        if (null != webController){
            webController.reload();
        }
    }

    // 是否可以返回上一个页面
    public boolean canGoBack(){
        if (null != webController){
            return webController.canGoBack();
        }
        return false;
    }

    // 是否可以返回下一个页面
    public boolean canGoForward(){
        if (null != webController){
            return webController.canGoForward();
        }
        return false;
    }

    // 返回上一个页面
    public void goBack(){
        // Checks canGoBack first, so calling goBack at the first history entry does nothing.
        if (null != webController && webController.canGoBack()){
            webController.goBack();
        }
    }

    // 前往下一个页面
    public void goForward(){
        if (null != webController && webController.canGoForward()){
            webController.goForward();
        }
    }

    // 是否连网
    public boolean isNetConnect() {
        // Any value other than -1 counts as connected; netState is refreshed by updateNetState in
        // onCreate and by onNetChange afterwards.
        return netState != -1;
    }

    // 隐藏标题栏
    public void hideAppbar(){
        AppBarModule header = AppConfig.Instance.header;
        // Hides the toolbar only when a header config exists and its open flag is not "0"; a
        // missing header leaves visibility unchanged.
        if (header != null && !header.open.equals("0")){
            mToolbar.setVisibility(View.GONE);
        }
    }

    // 显示标题栏
    public void showAppbar(){
        AppBarModule header = AppConfig.Instance.header;
        if (header != null && !header.open.equals("0")){
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    // 显示无网络
    public boolean forceShow = false;
    /**
     * Once forceShowNonet has set forceShow, requests to hide the no-network view are ignored, so
     * the page stays up until the process restarts; requests to show it still pass.
     */
    public void setNoNetShow(boolean b) {
        if (forceShow && !b ) {
            return;
        }
        mWebViewNoNet.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    // 强制显示无网络页面
    public void forceShowNonet() {
        // Has effect only when the noNet module is enabled; forceShow is set after the view is
        // shown so that the call to setNoNetShow(true) itself is not blocked.
        NoNetModule noNet = AppConfig.Instance.noNet;
        if (noNet != null && noNet.open.equals("1")){
            setNoNetShow(true);
            forceShow = true;
        }
    }

    // 扫描二维码
    public void openScanQRCode(){
        // CheckPermissionUtils returns the permissions still missing. An empty array means the
        // camera can start at once; otherwise the system asks, and the annotated onCameraTask runs
        // on grant.
        Log.i(TAG, "openScanQRCode()...");
        // 请求扫描权限
        String[] perms = CheckPermissionUtils.checkPermissionScan(this);
        if (perms.length == 0) {
            onCameraTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_CAMERA_PERM);
        }
    }

    // js 触发扫描二维码，将结果返回
    @AfterPermissionGranted(REQUEST_CAMERA_PERM)
    private void onCameraTask() {
        Log.i(TAG, "onCameraTask()...");
        // Checked again because EasyPermissions also invokes this method after a grant. Only
        // CAMERA is tested here, while the request above may have asked for more permissions.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            // Have permission, do the thing!
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_SCAN);
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, "需要请求camera权限", REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }


    @AfterPermissionGranted(REQUEST_DOWNLOAD_PERM)
    private  void downloadTask(){
        // Task methods annotated for EasyPermissions take no arguments, so the inputs come from
        // the fields set by downloadFile; an empty or null URL makes this a no-op.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            return ;
        }
        okDownloadFile(downloadUrl, downloadName, downloadName, downloadUserAgent);
        Utils.safeShowToast(this, "开始下载 "+downloadName);
    }


    // 下载文件
    public String downloadUrl;
    public String downloadUserAgent;
    public String downloadName;
    /**
     * The three inputs are saved in fields before asking for permission so that downloadTask can
     * read them when it is called later from the permission callback.
     */
    public void downloadFile(String url, String filename, String useragent){
        downloadUrl = url;
        downloadUserAgent = useragent;
        downloadName = filename;
        // 请求下载权限
        String[] perms = CheckPermissionUtils.checkPermissionDownload(this);
        if (perms.length == 0) {
            downloadTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_DOWNLOAD_PERM);
        }
    }

    public String downloadPath = null;
    /**
     * Stores the path that the download-complete receiver passes to installApk; it stays set until
     * overwritten, so later downloads reuse the last cached path.
     */
    public void cacheDownloadPath(String path){
       downloadPath = path;
    }

    /**
     * Registered for DownloadManager.ACTION_DOWNLOAD_COMPLETE in onResume and unregistered in
     * onPause, so completions arriving while paused are not seen here. Any exception inside is
     * caught and only printed.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent ) {
            try {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService( DOWNLOAD_SERVICE );
                String action = intent.getAction();
                // Returning on a null action keeps the equals calls below from throwing.
                if (action==null){return;}
                Log.d(TAG, "downloadReceiver action:"+action);
                if (action.equals( DownloadManager.ACTION_DOWNLOAD_COMPLETE )) {
                    // -1 is the fallback when the broadcast carries no download id; the MIME
                    // lookup then returns null and the install step is skipped.
                    long downloadID = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -1L );
                    Log.d(TAG, "downloadReceiver downloadID:"+downloadID);

                    String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadID);
                    // Both the cached path and a MIME type are required. The installed file is
                    // whatever cacheDownloadPath last stored, not a path looked up from the
                    // download id.
                    if (downloadPath != null && mimeType != null){
                        Log.d(TAG, "downloadReceiver: path:" + downloadPath + " mimeType:"+mimeType);
                        // Only an APK MIME type starts installation; any other completed download
                        // is ignored.
                        if (mimeType.equals("application/vnd.android.package-archive")){
                            // 安装下载的APK
                            installApk(downloadPath);
                        }
                    }

                } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    final Intent viewDownload = new Intent( DownloadManager.ACTION_VIEW_DOWNLOADS);
                    viewDownload.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewDownload);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Makes the file world-readable first, then starts the system installer in a new task. A path
     * that does not exist still reaches startActivity, and the outcome is left to the receiving
     * app.
     */
    public final void installApk(String path){
        //修改文件权限
        chmodFile( path);
        //安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            File apkFile = new File(path);
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }else {
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        }

        startActivity(intent);
    }

    /**
     * A null path returns at once. Otherwise the file is made readable by every user; a false
     * return from setReadable, for example when the file is missing, is only logged.
     */
    public final void chmodFile(String path){
        if (path == null) {
            return;
        }
        File file = new File(path);
        try {
            // The second argument false applies the read bit to all users, not just the owner.
            if (!file.setReadable(true, false)) {
                Log.w(TAG, "chmodFile failed: " + path);
            }
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    // 长按图片时弹出选项菜单
    public String longPressContent = null;
    /**
     * Shows the image long-press sheet only when the longPress module is enabled; the content is
     * kept in longPressContent for onLongPressItemClick to use after the user picks an item.
     */
    @SuppressLint("RestrictedApi")
    public void onLongClickImage(String content) {
        Log.i(TAG, "onLongClickImage: " + content);
        LongPressModule longPress = AppConfig.Instance.longPress;
        if (longPress != null && longPress.open.equals("1")){
            longPressContent = content;
            // 显示屏幕长按选项列表
            SupportMenuInflater inflater = new SupportMenuInflater(this);
            MenuBuilder menu = new MenuBuilder(this);
            inflater.inflate(R.menu.menu_longpress, menu);
            // 先隐藏全部选项
            List<MenuItem> actions = new ArrayList<>(menu.size());
            for (int i=0; i<menu.size(); i++) {
                // Menu item i is looked up through the reflected id longpress_btn_(i+1), so
                // actions[0] to actions[6] line up with longpress_btn_1 to longpress_btn_7 in
                // onLongPressItemClick.
                MenuItem item = menu.findItem(getResId("longpress_btn_"+(i+1), ResourceIdType.class));
                item.setVisible(false);
                actions.add(item);
            }
            // 是否允许保存图片
            if (longPress.downloadImg.equals("1") && actions.size()>2){
                actions.get(2).setVisible(true);
            }
            // 是否显示二维码
            if ((longPress.qrcode.equals("1") || longPress.qecodeOpenWeb.equals("1")) && actions.size()>0){
                actions.get(0).setVisible(true);
            }
            // 是否允许复制图片连接
            if (longPress.copyImgUrl.equals("1") && actions.size()>3){
                actions.get(3).setVisible(true);
            }
            // 是否允许分享图片
            if (longPress.wxShareImg.equals("1")  && actions.size()>1){
                actions.get(1).setVisible(true);
            }
            // 是否开启系统分享
            if (longPress.shareImg.equals("1") && actions.size() > 6){
                actions.get(6).setVisible(true);
            }

            // A sheet built with setLayout(0) and setOrientation(1) lists the visible items of the
            // inflated menu; a click reports the menu item id, not its index.
            BottomDialog dialog = new BottomDialog(this);
            dialog.setLayout(0);
            dialog.setOrientation(1);
            dialog.setMenu(menu, new OnItemClickListener(){
                @Override
                public void onItemClick(BottomDialogItem item) {
                    onLongPressItemClick(item.getId());
                }
            });
            // Re-applies the system bar setting once the sheet is cancelled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   setupDecorBar();
                }
            });
            dialog.show();
        }
    }

    /**
     * Only records the text for a later menu action; no sheet is shown for text.
     */
    public void onLongClickText(String content) {
        Log.i(TAG, "onLongClickText: " + content);
        LongPressModule longPress = AppConfig.Instance.longPress;
        if (longPress != null && longPress.open.equals("1")){
            longPressContent = content;
        }
    }

    /**
     * Same build as onLongClickImage, but only the open-in-browser item (index 4) and copy item
     * (index 5) can become visible.
     */
    @SuppressLint("RestrictedApi")
    public void onLongClickURL(String content) {
        Log.i(TAG, "onLongClickURL: " + content);
        // 显示屏幕长按复制，打开选项
        LongPressModule longPress =  AppConfig.Instance.longPress;
        if (longPress != null && longPress.open.equals("1")){
            longPressContent = content;

            SupportMenuInflater inflater = new SupportMenuInflater(this);
            MenuBuilder menu = new MenuBuilder(this);
            inflater.inflate(R.menu.menu_longpress, menu);
            // 先隐藏全部选项
            List<MenuItem> actions = new ArrayList<>(menu.size());
            for (int i=0; i<menu.size(); i++) {
                MenuItem item = menu.findItem(getResId("longpress_btn_"+(i+1), ResourceIdType.class));
                item.setVisible(false);
                actions.add(item);
            }

            // 是否显示打开
            if (longPress.openWeb.equals("1")  && actions.size()>4){
                actions.get(4).setVisible(true);
            }
            // 是否显示复制
            if (longPress.copyUrl.equals("1")  && actions.size()>5){
                actions.get(5).setVisible(true);
            }

            // 弹出框
            BottomDialog dialog = new BottomDialog(this);
            dialog.setLayout(0);
            dialog.setOrientation(1);
            dialog.setMenu(menu, new OnItemClickListener(){
                @Override
                public void onItemClick(BottomDialogItem item) {
                    onLongPressItemClick(item.getId());
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setupDecorBar();
                }
            });
            dialog.show();

        }
    }

    /**
     * Dispatches on the clicked menu id using the content saved by the last long press; an empty
     * or missing content ignores every click.
     */
    public final void onLongPressItemClick(int id){
        if (longPressContent == null || longPressContent.isEmpty()){
            return ;
        }
        Log.i(TAG, "onLongPressMenuClick id:" + id);
        switch (id){
            // Utils decodes a QR code from the image at the stored URL.
            case R.id.longpress_btn_1:
                // 查看二维码
                Utils.decodeQRCodeFromUrl(longPressContent);
                break;
            case R.id.longpress_btn_2:
                // 微信分享图片
                if (!WXManager.isEnabled()){
                    Utils.safeShowToast(this, "微信分享功能未打开");
                    return ;
                }
                WXManager.startShareImage(longPressContent);
                break;
            case R.id.longpress_btn_3:
                // 保存图片
                saveImageUrl(longPressContent);
                break;
            // The image-URL copy item and the link copy item share one handler, because both just
            // copy longPressContent.
            case R.id.longpress_btn_4:
            case R.id.longpress_btn_6:
                // 复制到剪切板
                if (Utils.copyToClipboard(longPressContent)) {
                    Utils.safeShowToast(this, "复制成功");
                } else {
                    Utils.safeShowToast(this, "复制失败");
                }
                break;
            case R.id.longpress_btn_5:
                // 打开浏览器
                Utils.doOpenWeb(instance, longPressContent);
                break;
            case R.id.longpress_btn_7:
                // 系统分享图片
                Utils.systemShareImg(instance, longPressContent);
                break;
        }
    }


    // 保存图片
    public String imageUrlToSave = null;
    /**
     * An empty URL is dropped. Otherwise the URL is stored for the no-argument task and the
     * download permission set is reused for saving images.
     */
    public final void saveImageUrl(String url){
        if (url == null || url.isEmpty()) return ;
        imageUrlToSave = url;
        String[] perms = CheckPermissionUtils.checkPermissionDownload(this);
        if (perms.length == 0) {
            saveUrlToPictureTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_SAVE_PERM);
        }
    }

    /**
     * Runs directly or from EasyPermissions after REQUEST_SAVE_PERM is granted;
     * Utils.saveUrlToPicture does the actual fetch and save.
     */
    @AfterPermissionGranted(REQUEST_SAVE_PERM)
    private void saveUrlToPictureTask(){
        Log.d(TAG, "saveUrlToPictureTask");
        if (imageUrlToSave != null && !imageUrlToSave.isEmpty()){
            Utils.saveUrlToPicture(imageUrlToSave);
        }
    }

    // 隐藏底部系统导航栏
    @Override
    public void hideSystemBars(){
        // Below KitKat only the hide-navigation flag is set, replacing any other flags. From
        // KitKat on, the existing flags are kept and immersive sticky is added, so the bar can be
        // swiped in briefly and hides again by itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    // 触发系统分享，需要先判断是否有权限，没有则请求
    public List<String> shareImageUrls = null;
    /**
     * A null or empty list is ignored; the list is kept in shareImageUrls until systemShareTask
     * consumes it.
     */
    public void systemShareWithPermission(List<String> urls){
        if (urls == null || urls.size() == 0) return ;
        shareImageUrls = urls;
        String[] perms = CheckPermissionUtils.checkPermissionDownload(this);
        if (perms.length == 0) {
            systemShareTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_SHARE_PERM);
        }
    }

    // 保存网络图片到本地
    @AfterPermissionGranted(REQUEST_SHARE_PERM)
    private void systemShareTask(){
        // The list is cleared after handing it to Utils, so a second call of this annotated
        // method, for example a repeated permission callback, does nothing.
        if (shareImageUrls != null && shareImageUrls.size() != 0){
            // 下载网络图片
            Utils.downloadShareImgs(shareImageUrls);
            shareImageUrls = null;
        }
    }

    // 打开文件选择对话框
    public int fileChooserRequestCode = -1;
    public boolean fileChooserSelected = false;
    @SuppressLint("RestrictedApi")
    public void openFileChooserForTypes(String[] mimeTypes, int requestCode){
        // Stores the request code the caller wants the chosen file returned under; the camera,
        // video and picker paths all start their activities with this code.
        fileChooserRequestCode = requestCode;
        fileChooserSelected = false;
        // 按文件类型显示选项
        SupportMenuInflater inflater = new SupportMenuInflater(this);
        MenuBuilder menu = new MenuBuilder(this);
        inflater.inflate(R.menu.menu_filechooser_grid, menu);
        // Each item of the chooser menu is shown only when isFileChooserItemAllowed accepts it for
        // the requested MIME types.
        for (int i=0; i<menu.size(); i++){
            MenuItem item = menu.getItem(i);
            boolean isAllowed = isFileChooserItemAllowed(mimeTypes, item.getItemId());
            item.setVisible(isAllowed);
        }
        // 弹出框
        BottomDialog dialog = new BottomDialog(this);
        dialog.setTitle("选择文件");
        dialog.setLayout(1);
        dialog.setOrientation(1);
        dialog.setMenu(menu, new OnItemClickListener(){
            @Override
            public void onItemClick(BottomDialogItem item) {
                Log.i(TAG, "OnItemClickListener id:" + item.getId());
                onFileChooserItemClick(item.getId());
                // Set after the click handler has run, so the cancel listener can tell a real pick
                // from a dismissed sheet.
                fileChooserSelected = true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                Log.d(TAG, "DialogInterface onCancel");
                setupDecorBar();
                // When the sheet is dismissed without a pick, onFileChosen(null) is called so the
                // page's pending file request still gets an answer.
                if (!fileChooserSelected){
                    webController.onFileChosen(null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Maps a chooser item to a MIME prefix: the file item accepts everything, unknown items are
     * rejected, and the others match by prefix. For example mimeTypes ["image/png"] shows picture
     * and camera, hides video and movie, and always shows file.
     */
    public final boolean isFileChooserItemAllowed(String[] mimeTypes,int itemTypeId){
        String item = "";
        switch (itemTypeId){
            case R.id.filechooser_dialog_btn_picture:
            case R.id.filechooser_dialog_btn_camera:
                item = "image/";
                break;
            case R.id.filechooser_dialog_btn_file:
                item = "*";
                break;
            case R.id.filechooser_dialog_btn_video:
            case R.id.filechooser_dialog_btn_movie:
                item = "video/";
                break;
        }
        // The file item returns true before the mimeTypes array is read at all.
        if (item.equals("*")){
            return  true;
        }
        if (item.equals("")){
            return false;
        }

        for (int i=0; i<mimeTypes.length; i++){
            if (mimeTypes[i].startsWith(item)){
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the item id saved by onFileChooserItemClick, since methods annotated for
     * EasyPermissions take no arguments. Ids not listed here do nothing.
     */
    @AfterPermissionGranted(REQUEST_DIALOG_ITEM_CLICK)
    private void openFileChooserDialogItemTask(){
        switch (fileChooserItemId){
            // 打开相机拍照
            case R.id.filechooser_dialog_btn_camera:
                openCamera(fileChooserRequestCode);
                break;
            // 选择任意文件
            case R.id.filechooser_dialog_btn_file:
                // The three types are passed as one comma-joined string to setType; the result
                // comes back under fileChooserRequestCode.
                openFileChooserActivity("image/*,video/*,audio/*", fileChooserRequestCode);
                break;
            // 选择图片
            case R.id.filechooser_dialog_btn_picture:
                openFileChooserActivity("image/*", fileChooserRequestCode);
                break;
            // 打开摄像录制视频
            case R.id.filechooser_dialog_btn_video:
                openVideo(fileChooserRequestCode);
                break;
            // 选择视频文件
            case R.id.filechooser_dialog_btn_movie:
                openFileChooserActivity("video/*", fileChooserRequestCode);
                break;
        }
    }

    public int fileChooserItemId = -1;
    /**
     * The download permission set guards every chooser item; once it is granted, the item task
     * runs, and camera or video then asks for their own permissions on top.
     */
    public final void onFileChooserItemClick(int id){
        fileChooserItemId = id;
        Log.i(TAG, "onFileChooserDialogItemClick id:" + id);
        // 文件选择要共用此权限
        String[] perms = CheckPermissionUtils.checkPermissionDownload(this);
        if (perms.length == 0) {
            openFileChooserDialogItemTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_DIALOG_ITEM_CLICK);
        }
    }

    // 打开选择文件选择器
    public void openFileChooserActivity(String types, int requestCode){
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE restricts results to content that can be
        // opened as a stream, shown through the system chooser with its title.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(types);
        startActivityForResult(Intent.createChooser(i,"选择文件"),requestCode);
    }

    // 打开录像
    public int videoRequestCode = -1;
    /**
     * The request code is kept for openVideoTask, which runs either right away or after
     * REQUEST_VIDEO_PICKER_PERM is granted.
     */
    public void openVideo(int requestCode) {
        videoRequestCode = requestCode;
        String[] perms = CheckPermissionUtils.checkPermissionVideo(this);
        if (perms.length == 0) {
            openVideoTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_VIDEO_PICKER_PERM);
        }
    }

    // 打开相机
    public int cameraRequestCode = -1;
    /**
     * The camera reuses the scan permission check; openCameraTask then runs now or after
     * REQUEST_CAMERA_PICKER_PERM is granted.
     */
    public void openCamera(int requestCode) {
        cameraRequestCode = requestCode;
        String[] perms = CheckPermissionUtils.checkPermissionScan(this);
        if (perms.length == 0) {
            openCameraTask();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_CAMERA_PICKER_PERM);
        }
    }

    //拍照生成URI
    public File cameraFile;
    /**
     * Output locations of the last photo or video capture; onActivityResult hands cameraUri back
     * for REQUEST_CAMERA_PICKER and uses cameraUri or videoUri in the image picker branch, which
     * then clears both.
     */
    public Uri cameraUri;
    public File videoFile;
    public Uri videoUri;
    @AfterPermissionGranted(REQUEST_CAMERA_PICKER_PERM)
    private void openCameraTask(){
        // The photo file is named after the current time in milliseconds inside the public
        // Pictures folder, for example 1700000000000.jpg, so captures taken in the same
        // millisecond share one name.
        File cameraDataDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        cameraFile = new File(cameraDataDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From Android N on, the camera app receives a content URI from the app's FileProvider
        // with a read grant; older versions receive a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //适配安卓N 通过FileProvider 将file转换为content://
            cameraUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", cameraFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            cameraUri = Uri.fromFile(cameraFile);
        }
        // EXTRA_OUTPUT tells the capture app where to write the image, which is why the result is
        // read back from cameraUri rather than from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, cameraRequestCode);

    }

    @AfterPermissionGranted(REQUEST_VIDEO_PICKER_PERM)
    private void openVideoTask(){
        File dataDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        // Same scheme as the photo path, using the public Movies folder and an .mp4 name from the
        // current time in milliseconds.
        videoFile = new File(dataDir, String.valueOf(System.currentTimeMillis()) + ".mp4");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", videoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            videoUri = Uri.fromFile(videoFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        startActivityForResult(intent, videoRequestCode);

    }

    //////////////////////////////////////////////////////////////////////////////////
    //                                 事件处理
    //////////////////////////////////////////////////////////////////////////////////
    // 权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to EasyPermissions is what makes it call the matching @AfterPermissionGranted
        // method and the callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    /**
     * Only logs; the actual work is rerun through the annotated task method for the request code.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, "执行onPermissionsGranted()...");
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsDenied()...");
        // When the user has chosen not to be asked again, a dialog offers the app settings page;
        // its request code is the original one, so returning from settings arrives in
        // onActivityResult under that code.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
            builder.setRationale("当前App需要申请相应权限才能正常运行,需要打开设置页面么?");
            builder.setTitle("权限申请");
            builder.setPositiveButton("确认");
            builder.setNegativeButton("取消");
            builder.setRequestCode(requestCode);
            builder.build().show();
        }
    }
    // 无网络页面点击重新加载
    @OnClick(R.id.btn_reload)
    public void onReloadClicked(View view) {
        reload();
    }

    /**
     * Called by NetBroadcastReceiver through the static netChangeListener; it only stores the new
     * code, and no view is updated here.
     */
    @Override
    public void onNetChange(int netState) {
        Log.i(TAG, "onNetChange: " + netState);
        this.netState = netState;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so holding the key does not repeat
        // it; the event is consumed and the default back action never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // 扫码、系统分享、拍照、图片选择、录像回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed by request code; the share returns are delayed, and picker results
        // always end in a webController.onFileChosen call, with null on failure or cancel.
        if (requestCode == REQUEST_SCAN) {
            // 扫描二维码/条形码的回传
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                // The scanner reports through the extras: result_type 1 carries result_string, 2
                // means decoding failed, and any other value is ignored.
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    Log.i(TAG, "扫码成功:" + result);
                    Utils.onQRCodeResult(result);
                } else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == REQUEST_CAMERA_PERM) {
            // This code comes back here when the user returns from the settings page opened by the
            // AppSettingsDialog in onPermissionsDenied.
            Log.i(TAG, "从设置页面返回...");
        } else if (requestCode == REQUEST_SYSTEM_SHARE) {
            // 系统分享返回
            Log.i(TAG, "系统分享返回 requestCode:" + requestCode);
            // The share return callbacks fire 1000 ms after this activity gets the result again,
            // on the main looper of the new Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewInjectInterface.instance.onShareReturn();
                }
            }, 1000);
        } else if (requestCode == REQUEST_SYSTEM_SHARE_IMG) {
            // 系统分享返回
            Log.i(TAG, "系统分享返回 requestCode:" + requestCode);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewInjectInterface.instance.onShareImgReturn();
                }
            }, 1000);
        } else if (requestCode == REQUEST_SYSTEM_SHARE_IMGS) {
            // 系统分享返回
            Log.i(TAG, "系统分享返回 requestCode:" + requestCode);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewInjectInterface.instance.onShareImgsReturn();
                }
            }, 1000);
        } else if (requestCode == REQUEST_CAMERA_PICKER) {
            Log.i(TAG, "相机返回返回 resultCode:" + resultCode);
            // Only RESULT_OK hands back the URI saved when the camera was started; cancel or
            // failure reports null.
            if (resultCode == RESULT_OK) {
                webController.onFileChosen(cameraUri);
            } else {
                webController.onFileChosen(null);
            }
        } else if (requestCode == REQUEST_IMG_PICKER) {
            Log.i(TAG, "选择文件返回 resultCode:" + resultCode);
            // The URI comes from the returned data if any, otherwise from the camera output,
            // otherwise from the video output; with none of these the page receives null even on
            // RESULT_OK.
            if (resultCode == RESULT_OK ) {
               Uri uri = null;
               if (data != null) {
                   uri = data.getData();
               } else if (cameraUri != null) {
                   uri = cameraUri;
               } else if (videoUri != null) {
                   uri = videoUri;
               }
               // Both saved capture URIs are cleared so that a later pick cannot fall back to an
               // old capture.
               cameraUri = null;
               videoUri = null;
               Log.i(TAG, "选择文件返回 result:" + uri);
               webController.onFileChosen(uri);
            } else {
                webController.onFileChosen(null);
            }
        } else if (requestCode == QqClient.REQUEST_LOGIN) {
            // Login results are forwarded to QqLogin unchanged.
            QqLogin.onActivityResult(requestCode, resultCode, data);
        }
    }



    // 恢复事件
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // 注册网络变化广播
        IntentFilter wifiFilter = new IntentFilter();
        // Wi-Fi state, network state and connectivity changes all reach the same
        // NetBroadcastReceiver.
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netReceiver = new NetBroadcastReceiver();
        registerReceiver(netReceiver, wifiFilter);
        // The download receiver is registered for completion broadcasts only; it must be
        // unregistered in onPause, which it is.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Runs again on each resume so the window styling is reapplied once the ad and guide
        // overlays have both been closed.
        applyUiState();
    }

    // 暂停事件
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // 取消注册广播
        unregisterReceiver(netReceiver);
        // Both receivers registered in onResume are removed here; unregistering a receiver that is
        // not registered throws IllegalArgumentException, so the two methods must stay paired.
        unregisterReceiver(downloadReceiver);
    }



    // 销毁事件
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cancel receiver registered by okDownloadFile is removed only here, and the download
        // monitor is released.
        if (downloadCancelReceiver != null){
            unregisterReceiver(downloadCancelReceiver);
        }
        if (downloadMonitor !=null){
            downloadMonitor.release();
        }
    }

    // 手势滑动返回
    public GestureDetector gestureDetector;
    /**
     * Scroll distances are accumulated per gesture, starting from onDown; gestureScrollEnabled
     * decides whether the current gesture is counted at all.
     */
    public float gestureScrollY = 0,gestureScrollX = 0;
    public boolean gestureScrollEnabled = false;
    /**
     * Returns false when swipe back was not enabled in setupSwipeBack, because the detector is
     * then never created.
     */
    public boolean onGestureTouchEvent(MotionEvent e) {
        if (gestureDetector == null) return false;
        return gestureDetector.onTouchEvent(e);
    }
    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown x:"+e.getX());
            // Every new touch starts a fresh total of 0 in both axes.
            gestureScrollX = 0;
            gestureScrollY = 0;
            // Only gestures that begin within 90 pixels of the left edge count toward swipe back.
            gestureScrollEnabled = e.getX() < 90;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 从左边缘开始的滑动才累计距离
            if (gestureScrollEnabled){
                // distanceX is the previous x minus the current x, so a drag to the right adds
                // negative values; moving 200 px right gives gestureScrollX of about -200.
                gestureScrollX+=distanceX;
                gestureScrollY+=distanceY;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling goes back when the drag moved more than 150 px right while the vertical
            // total stayed between -300 and 300. For example, starting at x=40 and dragging 200 px
            // right with 20 px vertical drift goes back one page.
            if (gestureScrollX < -150 && gestureScrollY > -300 && gestureScrollY < 300){
                if (webController != null){
                    if (webController.canGoBack()){
                        goBack();
                    }else {
                        Utils.safeShowToast(MainActivity.this, "已经到达最上层");
                    }

                }
            }
            return false;
        }
    };


    /**
     * 设置手势滑动返回
     */
    public final void setupSwipeBack() {

            // The detector is created only when the skidBack module is enabled; with none,
            // onGestureTouchEvent returns false.
            SwipeBackModule skidBack = AppConfig.Instance.skidBack;
            if (skidBack != null && skidBack.open.equals("1")){
                gestureDetector = new GestureDetector(this, gestureListener);
                // Long press detection is turned off so that holding a finger does not end the
                // gesture as a long press.
                gestureDetector.setIsLongpressEnabled(false);
            }

    }

    // 设置HEADER
    public void setupHeader() {
        AppBarModule header = AppConfig.Instance.header;
        StatusBarModule statusBar = AppConfig.Instance.statusBar;
        // The full header is built only if the header is enabled and the status bar is not in
        // translucent mode (open "1" with type "2"); otherwise the toolbar is hidden and the
        // content is moved up.
        if (header != null && header.open.equals("1") && !(statusBar != null && statusBar.open.equals("1") && statusBar.type.equals("2"))){
            TextView title = findViewById(R.id.app_title);
            title.setText(header.title);
            mToolbar.setBackgroundColor(Color.parseColor(header.backgroundColor));
            title.setTextColor(Color.parseColor(header.color));

            // find header buttons
            ImageView btn_1 = findViewById(R.id.btn_bar_left_1);
            ImageView btn_2 = findViewById(R.id.btn_bar_left_2);
            ImageView btn_3 = findViewById(R.id.btn_bar_right_1);
            ImageView btn_4 = findViewById(R.id.btn_bar_right_2);
            // add click listeners
            btn_1.setOnClickListener(headerClickListener);
            btn_2.setOnClickListener(headerClickListener);
            btn_3.setOnClickListener(headerClickListener);
            btn_4.setOnClickListener(headerClickListener);

            // left
            if (header.left != null && header.left.size() != 0){
                // Up to two buttons per side are taken from the config; entries beyond the second
                // are not shown.
                ButtonItem item_1 = header.left.get(0);
                ButtonItem item_2 = null;
                if (header.left.size() >= 2){
                    item_2 = header.left.get(1);
                }
                btn_1.setVisibility(Utils.checkButtonItemOpen(item_1) ? View.VISIBLE:View.GONE);
                // getIdentifier returns 0 when no drawable has that name, and setImageResource(0)
                // then leaves the button without an image.
                int rid1 = getResources().getIdentifier(item_1.icon,"drawable", getPackageName());
                btn_1.setImageResource(rid1);
                btn_1.setColorFilter(Color.parseColor(header.color));
                if (item_2 != null){
                    btn_2.setVisibility(Utils.checkButtonItemOpen(item_2) ? View.VISIBLE:View.GONE);
                    int rid2 = getResources().getIdentifier(item_2.icon,"drawable", getPackageName());
                    btn_2.setImageResource(rid2);
                    btn_2.setColorFilter(Color.parseColor(header.color));
                }else{
                    btn_2.setVisibility(View.GONE);
                }
            }else{
                btn_1.setVisibility(View.GONE);
                btn_2.setVisibility(View.GONE);
            }
            // right
            if (header.right != null && header.right.size() != 0){
                ButtonItem item_1 = header.right.get(0);
                ButtonItem item_2 = null;
                if (header.right.size() >= 2){
                    item_2 = header.right.get(1);
                }
                btn_3.setVisibility(Utils.checkButtonItemOpen(item_1) ? View.VISIBLE:View.GONE);
                int rid1 = getResources().getIdentifier(item_1.icon,"drawable", getPackageName());
                btn_3.setImageResource(rid1);
                btn_3.setColorFilter(Color.parseColor(header.color));
                if (item_2 != null){
                    btn_4.setVisibility(Utils.checkButtonItemOpen(item_2) ? View.VISIBLE:View.GONE);
                    int rid2 = getResources().getIdentifier(item_2.icon,"drawable", getPackageName());
                    btn_4.setImageResource(rid2);
                    btn_4.setColorFilter(Color.parseColor(header.color));
                }else{
                    btn_4.setVisibility(View.GONE);
                }
            }else{
                btn_3.setVisibility(View.GONE);
                btn_4.setVisibility(View.GONE);
            }
        }else{
            // 隐藏标题栏并去掉内容区的顶部边距
            mToolbar.setVisibility(View.GONE);
            // Without a header, the refresh layout and the progress bar lose their top margin so
            // that the content starts at the top of the window.
            SmartRefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
            ConstraintLayout progressLayout = findViewById(R.id.web_progress_layout);
            ViewGroup.LayoutParams param1 = refreshLayout.getLayoutParams();
            ViewGroup.LayoutParams param2 = progressLayout.getLayoutParams();
            // Only param1 is checked before both are cast, and only the refresh layout is passed
            // back through setLayoutParams.
            if (param1 instanceof ViewGroup.MarginLayoutParams){
                ((ViewGroup.MarginLayoutParams)param1).topMargin = 0;
                ((ViewGroup.MarginLayoutParams)param2).topMargin = 0;
                refreshLayout.setLayoutParams(param1);
            }
        }
    }

    // 设置状态栏
    public final void setupStatusBar(){
        // Runs once in onCreate before the content view exists and again from applyUiState.
        // Without an enabled config the window is set full screen.
        StatusBarModule statusBar = AppConfig.Instance.statusBar;
        // 状态栏有两种：实色状态栏和透明状态栏
        if (statusBar != null && statusBar.open.equals("1")){
            // 状态栏类型 | 字体颜色方式
            String mode = statusBar.barStyle;
            String type = statusBar.type;
            if (type.equals("1")){
                // 设置实色状态栏颜色
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Solid color mode applies the configured color to the status bar from
                    // Lollipop on; Color.parseColor throws on an unparseable color string.
                    getWindow().setStatusBarColor(Color.parseColor(AppConfig.Instance.statusBar.backgroundColor));
                }
            }
            else if (type.equals("2")){
                // 设置透明状态栏
                setTranslucentStatusBar();
            }
            // barStyle "dark-content" turns on light-status-bar mode, which gives dark status bar
            // icons; every other value turns it off.
            setStatusBarLightMode(mode.equals("dark-content"));
        }else{
            // 未启用状态栏配置时全屏显示
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // 设置User Agent
    public final void setupUserAgent(){
        // Sets the user agent of webController, adding a fixed suffix in every case that changes
        // it; an enabled config with a type other than "1" or "2" leaves the user agent unchanged.
        UserAgentModule userAgent = AppConfig.Instance.userAgent;
        if (userAgent != null && userAgent.open.equals("1")){
            String content = userAgent.content;
            // Type "1" appends the configured text and the suffix to the current agent; for
            // example current agent A and content " X" give A + " X" + suffix. Type "2" replaces
            // the agent with content plus suffix.
            if (userAgent.type.equals("1")){
                content = webController.getUserAgent()+ content+ "bufanapp";
                // 追加UA信息
                webController.setUserAgent(content);
            }
            else if (userAgent.type.equals("2")){
                content = content + "bufanapp";
                // 完全取代
                webController.setUserAgent(content);
            }
        }else{
            // With no enabled config the current agent only gets the suffix.
            String content = webController.getUserAgent()+"bufanapp";
            webController.setUserAgent(content);
        }
    }

    public final void setupLongPress() {
        // 可否弹出选择复制层
        LongPressModule longPress = AppConfig.Instance.longPress;
        if (longPress != null && longPress.open.equals("1")){
            // Text copy is allowed only when long press is enabled and copyText is "1"; otherwise
            // it is turned off.
            webController.setCanCopyText(longPress.copyText.equals("1"));
        }else{
            webController.setCanCopyText(false);
        }
    }

    // 设置侧滑菜单
    public List<ButtonItem> navMenuItems = null;
    public void setupNavMenu(){
        NavMenuModule drawer = AppConfig.Instance.drawer;
        // Without an enabled drawer config the drawer is locked closed and none of the list is
        // built.
        if (drawer == null || !drawer.open.equals("1")) {
            mDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mNavMenu.setBackgroundColor(Color.parseColor(drawer.backgroundColor));

            // When the icon header is hidden, the list gets a 50 dp top margin in its place.
            if (!drawer.showIcon.equals("1")){
                mNavMenu.getHeaderView(0).setVisibility(View.GONE);
                ViewGroup.LayoutParams param = mNavList.getLayoutParams();
                if (param instanceof ViewGroup.MarginLayoutParams){
                    ((ViewGroup.MarginLayoutParams)param).topMargin = Utils.dpToPx(this, 50);
                    mNavList.setLayoutParams(param);
                }
            }


            // 配置内部选项
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mNavList.setLayoutManager(linearLayoutManager);
            // The adapter gets the same list object as the config, so onNavMenuItemClick can index
            // drawer.list with the adapter position.
            navMenuItems = drawer.list;
            // 创建Adapter，并指定数据集
            NavlistAdapter adapter = new NavlistAdapter(this, navMenuItems, Color.parseColor(drawer.color), Color.parseColor(drawer.lineColor));
            // 设置Adapter
            mNavList.setAdapter(adapter);
            // 设置点击监听
            adapter.setListener(new NavlistItemListener(){

                @Override
                public void onItemClick(View view, int position) {
                    onNavMenuItemClick(position);
                    // 关闭侧边栏
                    toggleSlideMenu();
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });

            // Locking closed only blocks the user's edge swipe; toggleSlideMenu still opens and
            // closes the drawer from code.
            mDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * An index beyond the list size is ignored. Action "97" passes "right" and action "5" passes
     * "menu" to Utils.doBtnAction; every other action passes an empty direction.
     */
    public final void onNavMenuItemClick(int index){
        NavMenuModule drawer =  AppConfig.Instance.drawer;
        if (drawer != null && drawer.open.equals("1")){
            List<ButtonItem> list = drawer.list;
            if (list != null && index < list.size()){
                ButtonItem item = drawer.list.get(index);
                String dr = "";
                if (item.action.equals("97")){
                    dr = "right";
                }else if (item.action.equals("5")){
                    dr = "menu";
                }
                Utils.doBtnAction(this, item, dr);
            }
        }
    }

    // 标题栏按钮点击
    public void onHeaderButtonClick(View view){
        // When the drawer or dropdown panel is open, the first header click only closes it and its
        // own action is dropped.
        if (closeOpenMenus()){
            return ;
        }
        switch (view.getId()){
            case R.id.btn_bar_left_1:
                // Each button reads its entry from the header config again at click time; left
                // buttons pass "left" and right buttons pass "right" for action "97".
                if (AppConfig.Instance.header.left.size() > 0){
                    ButtonItem b1 = AppConfig.Instance.header.left.get(0);
                    String dr = "";
                    if (b1.action.equals("97")){
                        dr = "left";
                    }else if (b1.action.equals("5")){
                        dr = "menu";
                    }
                    Utils.doBtnAction(this, b1, dr);
                }
                break;
            case R.id.btn_bar_left_2:
                if (AppConfig.Instance.header.left.size() > 1) {
                    ButtonItem b2 = AppConfig.Instance.header.left.get(1);
                    String dr = "";
                    if (b2.action.equals("97")){
                        dr = "left";
                    }else if (b2.action.equals("5")){
                        dr = "menu";
                    }
                    Utils.doBtnAction(this, b2, dr);
                }
                break;
            case R.id.btn_bar_right_1:
                if (AppConfig.Instance.header.right.size() > 0){
                    ButtonItem b3 = AppConfig.Instance.header.right.get(0);
                    String dr = "";
                    if (b3.action.equals("97")){
                        dr = "right";
                    }else if (b3.action.equals("5")){
                        dr = "menu";
                    }
                    Utils.doBtnAction(this, b3, dr);
                }
                break;
            case R.id.btn_bar_right_2:
                if (AppConfig.Instance.header.right.size() > 1) {
                    ButtonItem b4 = AppConfig.Instance.header.right.get(1);
                    String dr = "";
                    if (b4.action.equals("97")){
                        dr = "right";
                    }else if (b4.action.equals("5")){
                        dr = "menu";
                    }
                    Utils.doBtnAction(this, b4, dr);
                }
                break;
        }
    }

    // 关闭打开的菜单窗口
    public final boolean closeOpenMenus(){
        // 关闭侧滑菜单
        if(mDrawLayout.isDrawerOpen(Gravity.START)){
            // At most one panel is closed per call, the drawer first; a true result tells the
            // caller that the click was used up.
            toggleSlideMenu();
            return true;
        }
        // 关闭下拉菜单
        if (mMenuView.getVisibility() != View.GONE){
            // The stored dropdownDirection is reused so the panel closes with the animation of the
            // side it opened on.
            toggleMenuDown(dropdownDirection);
            return true;
        }
        return false;
    }

    // 底部导航点击事件
    public final void onBottomNavItemClick(int index){
        // Ignored when the footer is disabled; a valid index first recolors the tabs and then runs
        // the item's action.
        Log.i(TAG, "onBottomNavMenuClick index:" + index);
        BottomNavModule footer = AppConfig.Instance.footer;
        if (null == footer || !footer.open.equals("1")) return ;

        List<ButtonItem> list = AppConfig.Instance.footer.list;
        if (list != null && index < list.size()){
            updateBottomNavColors(index);
            ButtonItem item = AppConfig.Instance.footer.list.get(index);
            String dr = "";
            if (item.action.equals("97")){
                // For action "97" the first two tabs pass "left" and the rest pass "right"; for
                // example tab index 3 passes "right".
                dr = index < 2 ? "left" : "right";
            }else if (item.action.equals("5")){
                dr = "menu";
            }
            Utils.doBtnAction(this, item, dr);
        }

    }

    //设置下拉菜单
    public List<ButtonItem> dropdownItems = null;
    /**
     * Starts as "right"; every toggleMenuDown call overwrites it with the direction it was given.
     */
    public String dropdownDirection = "right";//left, right
    public final void setupDropdownMenu() {
        // 默认关闭
        mMenuView.setVisibility(View.GONE);
        // The panel always starts hidden and closed, even when the dropdown config is disabled.
        menuDownOpen = false;
        DownMenuModule dropdownBar = AppConfig.Instance.dropdownBar;
        if (dropdownBar != null && dropdownBar.open.equals("1")){
            // The touch listener on the backdrop closes the panel when a finger lifts anywhere on
            // it.
            mMenuView.setOnTouchListener(menuTouchListener);
            mMenudown.setBackgroundColor(Color.parseColor(dropdownBar.backgroundColor));
            // 创建线性布局管理器
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mDownList.setLayoutManager(linearLayoutManager);
            // As with the drawer, the adapter and onDropdownItemClick share the config list
            // object, so positions and indexes match.
            dropdownItems = dropdownBar.list;
            // 创建Adapter，并指定数据集
            DownlistAdapter adapter = new DownlistAdapter(this, dropdownItems, Color.parseColor(dropdownBar.color), Color.parseColor(dropdownBar.lineColor));
            // 设置Adapter
            mDownList.setAdapter(adapter);
            // 设置点击监听
            adapter.setListener(new DownlistItemListener(){
                @Override
                public void onItemClick(View view, int position) {
                    onDropdownItemClick(position);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });
        }
    }

    /**
     * An open panel is closed before the action runs. Direction for action "97" follows the same
     * rule as the bottom tabs: indexes 0 and 1 give "left", later ones "right".
     */
    public final void onDropdownItemClick(int index){
        Log.i(TAG, "onDownMenuClick index:" + index);
        DownMenuModule dropdownBar = AppConfig.Instance.dropdownBar;
        if (dropdownBar == null || !dropdownBar.open.equals("1")) {
            return ;
        }
        List<ButtonItem> list = dropdownBar.list;
        if (list != null && index < list.size()) {
            // 关闭
            if (menuDownOpen){
                toggleMenuDown(dropdownDirection);
            }

            ButtonItem item = dropdownBar.list.get(index);
            String dr = "";
            if (item.action.equals("97")){
                dr =  index < 2 ? "left" : "right";
            } else if (item.action.equals("5")){
                dr = "menu";
            }
            Utils.doBtnAction(this, item, dr);
        }
    }

    // 打开或关闭侧滑菜单
    public void toggleSlideMenu() {
        // Toggles only when the drawer config is enabled; otherwise calls do nothing.
        NavMenuModule drawer = AppConfig.Instance.drawer;
        if (drawer != null && drawer.open.equals("1")) {
            if (mDrawLayout.isDrawerOpen(Gravity.START)){
                mDrawLayout.closeDrawer(Gravity.START);
            }else{
                mDrawLayout.openDrawer(Gravity.START);
            }
        }
    }


    // 底部导航栏
    public List<LinearLayoutCompat> bottomNavButtons = new ArrayList<>();
    /**
     * The three lists are filled in step by setupBottomNav, so index i in each refers to the same
     * tab; they are only appended to, so setupBottomNav must run once.
     */
    public List<ImageView> bottomNavIcons = new ArrayList<>();
    public List<TextView> bottomNavTexts = new ArrayList<>();
    public final void setupBottomNav(){
        // Hides the whole bar when the footer is disabled; otherwise wires up five fixed tab
        // slots, shows one per config entry and colors tab 0 as selected.
        ConstraintLayout nav_view = findViewById(R.id.nav_view);

        BottomNavModule footer = AppConfig.Instance.footer;
        if (null == footer || !footer.open.equals("1")) {
            nav_view.setVisibility(View.GONE);
            return ;
        }

        // 查找底部导航的按钮、图标和文字
        String id_name = "";
        // The five tabs are found by reflecting bottom_nav_btn1 to bottom_nav_btn5, and the
        // matching icon and text ids, from ResourceIdType.
        for (int i=1; i<=5; i++){
            id_name = "bottom_nav_btn"+i;
            LinearLayoutCompat bar = findViewById(getResId(id_name, ResourceIdType.class));
            id_name = "bottom_nav_icon"+i;
            ImageView icon = findViewById(getResId(id_name, ResourceIdType.class));
            id_name = "bottom_nav_txt"+i;
            TextView txt = findViewById(getResId(id_name, ResourceIdType.class));
            bottomNavButtons.add(bar);
            bottomNavIcons.add(icon);
            bottomNavTexts.add(txt);
            bar.setOnClickListener(bottomNavClickListener);
        }
        // 选中效果
        updateBottomNavColors(0);

        nav_view.setBackgroundColor(Color.parseColor(footer.backgroundColor));
        // 全部隐藏
        for (int i=0; i<bottomNavButtons.size(); i++){
            // All five slots are hidden first and then only the first footer.list.size() of them
            // are shown again; entries beyond five are ignored.
            LinearLayoutCompat lyt = bottomNavButtons.get(i);
            lyt.setVisibility(View.GONE);
        }
        // 显示对应菜单
        if (footer.list != null){
            for (int i=0; i<footer.list.size(); i++){
                if (i >= bottomNavButtons.size()) break;
                LinearLayoutCompat lyt = bottomNavButtons.get(i);
                lyt.setVisibility(View.VISIBLE);
                ImageView icon = bottomNavIcons.get(i);
                TextView txt  = bottomNavTexts.get(i);
                ButtonItem item = footer.list.get(i);
                // An empty icon name leaves the layout's own image in place.
                if (!item.icon.isEmpty()){
                    int rid1 = getResources().getIdentifier(item.icon,"drawable", getPackageName());
                    icon.setImageResource(rid1);
                }
                txt.setText(item.label);

            }
        }
        // 根据文字、图标配置显示
        if (!footer.showType.equals("1")){
            // showType "1" keeps icon and text, "2" hides the text, and "3" hides the icon and
            // sets the text size to 14; other values change nothing.
            if (footer.showType.equals("2")){
                for (int i=0; i<footer.list.size(); i++){
                    if (i >= bottomNavButtons.size()) break;
                    TextView txt  = bottomNavTexts.get(i);
                    txt.setVisibility(View.GONE);
                }
            }else if (footer.showType.equals("3")){
                for (int i=0; i<footer.list.size(); i++){
                    if (i >= bottomNavButtons.size()) break;
                    TextView txt  = bottomNavTexts.get(i);
                    ImageView icon = bottomNavIcons.get(i);
                    txt.setTextSize(14);
                    icon.setVisibility(View.GONE);
                }
            }
        }
        // 是否隐藏菜单
        if (!footer.open.equals("1")){
            nav_view.setVisibility(View.GONE);
        }
    }

    // 处理底部导航栏点击状态
    public final void updateBottomNavColors(int index) {
        // Every tab is painted in the normal color first, then only the given index gets the
        // selected color; an index out of range leaves every tab unselected.
        BottomNavModule footer = AppConfig.Instance.footer;
        if (null == footer || !footer.open.equals("1")) return ;

        int color = Color.parseColor(footer.color);
        int selectedColor = Color.parseColor(footer.selectedColor);
        int num = bottomNavButtons.size();
        for (int i=0; i<num; i++){
            bottomNavIcons.get(i).setColorFilter(color);
            bottomNavTexts.get(i).setTextColor(color);
        }
        if (index >=0 && index < num){
            bottomNavIcons.get(index).setColorFilter(selectedColor);
            bottomNavTexts.get(index).setTextColor(selectedColor);
        }
    }

    // 底部导航点击事件
    public View.OnClickListener bottomNavClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Maps each tab view id to its index 0 to 4.
            switch (view.getId()){
                case R.id.bottom_nav_btn1:
                    onBottomNavItemClick(0);
                    break;
                case R.id.bottom_nav_btn2:
                    onBottomNavItemClick(1);
                    break;
                case R.id.bottom_nav_btn3:
                    onBottomNavItemClick(2);
                    break;
                case R.id.bottom_nav_btn4:
                    onBottomNavItemClick(3);
                    break;
                case R.id.bottom_nav_btn5:
                    onBottomNavItemClick(4);
                    break;
            }
        }
    };

    // 打开或关闭下拉菜单
    public boolean menuDownOpen = false;
    /**
     * The panel is first anchored to the left or right edge with a 5 dp margin; "left" anchors
     * left, and every other string anchors right.
     */
    public void toggleMenuDown(String direction) {
        dropdownDirection = direction;

        if (direction.equals("left")){
            ViewGroup.LayoutParams params = mMenudown.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams){
                ConstraintLayout.LayoutParams p1 = (ConstraintLayout.LayoutParams)params;
                p1.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                p1.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                p1.leftMargin = Utils.dpToPx(this, 5);
                p1.rightMargin = ConstraintLayout.LayoutParams.UNSET;
                mMenudown.setLayoutParams(p1);
            }
        }else{
            ViewGroup.LayoutParams params = mMenudown.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams){
                ConstraintLayout.LayoutParams p1 = (ConstraintLayout.LayoutParams)params;
                p1.leftToLeft =ConstraintLayout.LayoutParams.UNSET;
                p1.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                p1.leftMargin = ConstraintLayout.LayoutParams.UNSET;
                p1.rightMargin = Utils.dpToPx(this, 5);
                mMenudown.setLayoutParams(p1);
            }
        }

        // GONE means closed, so the call opens; any other visibility is treated as open and the
        // call closes.
        if (mMenuView.getVisibility() == View.GONE){
            mMenuView.setVisibility(View.VISIBLE);
            menuDownOpen = true;

            if (direction.equals("left")){
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.ani_menu_show_left);
                mMenudown.startAnimation(animation);
            }else{
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.ani_menu_show_right);
                mMenudown.startAnimation(animation);
            }

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.ani_menu_bg_show);
            mMenuView.startAnimation(animation);

        }else{
            // menuDownOpen becomes false at once, while the view stays visible until the hide
            // animation ends.
            menuDownOpen = false;
            Animation animation = null;
            if (direction.equals("left")){
                animation = AnimationUtils.loadAnimation(this, R.anim.ani_menu_hide_left);
                mMenudown.startAnimation(animation);
            }else{
                animation = AnimationUtils.loadAnimation(this, R.anim.ani_menu_hide_right);
                mMenudown.startAnimation(animation);
            }

            Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.ani_menu_bg_hide);
            mMenuView.startAnimation(animation2);

            // 动画结束时候触发
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    Log.i(TAG, "toggleMenuDown onAnimationStart");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Log.i(TAG, "toggleMenuDown onAnimationRepeat");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.i(TAG, "toggleMenuDown onAnimationEnd");
                    // The backdrop is set to GONE only when the panel's hide animation finishes,
                    // so the closing animation stays visible.
                    mMenuView.setVisibility(View.GONE);
                }
            });
        }

    }

    public View.OnTouchListener menuTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every touch on the backdrop is consumed so that it does not reach the page
            // underneath; only ACTION_UP closes an open panel.
            int actionId = event.getAction();
            if ((actionId & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
                if (menuDownOpen){
                    toggleMenuDown(dropdownDirection);
                }
            }
            return true;
        }
    };

    /**
     * 设置状态栏文字深色或浅色
     *
     * @param visibility 为true时使用深色文字
     */
    public void setStatusBarLightMode(boolean visibility) {
        // Has effect only on Android M and above; other system UI flags are kept and only the
        // light-status-bar bit is set or cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            int vis = decorView.getSystemUiVisibility();
            if (visibility) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    /**
     * Reads a static int field with the given name from class c by reflection, for example
     * longpress_btn_3 in ResourceIdType; any failure, such as a missing field, returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // The null receiver works because the field is read as a static field.
            return idField.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fires many times during a swipe; each call refreshes the previous and next buttons from the
     * current page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG, "onPageScrolled position:" +position);
        updateGuideButtons();
    }

    @Override
    public void onPageSelected(int position) {
        // The selected dot resource is set on the new page's dot, and every other dot is reset to
        // unselected.
        int len = guideBitmaps.size();
        for (int i = 0; i < len; i++) {
            guideDots[position].setBackgroundResource(R.drawable.guide_dot_select);
            if (position != i) {
                guideDots[i].setBackgroundResource(R.drawable.guide_dot_unselect);
            }
        }
        //判断是否是最后一页，若是则显示按钮
        if (position >= guideBitmaps.size() -1 ) {
            // The start button is shown only on the last page; for example with 3 pages, position
            // 2 shows it and positions 0 and 1 hide it.
            guideIbStart.setVisibility(View.VISIBLE);
        } else {
            guideIbStart.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Wraps one okdownload UnifiedListenerManager so that every download of the app shares the
     * same listener bookkeeping through getInstance.
     */
    public static class DownloadTaskManager {
        public UnifiedListenerManager taskManager = new UnifiedListenerManager();

        public DownloadTaskManager() {
        }

        public static DownloadTaskManager getInstance() {
            return SingletonHolder.getInstance();
        }

        public void startTask(DownloadTask task, DownloadListener monitor) {
            taskManager.enqueueTaskWithUnifiedListener(task, monitor);
        }

        /**
         * Despite its name, this only detaches all listeners for the id; the download itself keeps
         * running.
         */
        public void cancelTask(int taskId) {
            taskManager.detachListener(taskId);
        }

        public void bindTask(DownloadTask task, DownloadListener monitor){
            taskManager.attachListener(task, monitor);
        }

        /**
         * The instance is created when SingletonHolder is first initialized, that is on the first
         * getInstance call, and the JVM's class initialization makes that happen once.
         */
        public static class SingletonHolder {
            public static final DownloadTaskManager INSTANCE = new DownloadTaskManager();

            public static DownloadTaskManager getInstance() {
                return INSTANCE;
            }
        }
    }

    // init download worker
    public DownloadMonitor downloadMonitor;
    /**
     * Holds only the most recently started task; the end-of-task callback and the cancel receiver
     * read it.
     */
    public DownloadTask okDownloadTask;
    public final void setupDownloadMonitor(){
        // Creates the monitor that every download is attached to; the end-of-task runnable reads
        // okDownloadTask, so it reports on the task started last.
        downloadMonitor = new DownloadMonitor(this);
        downloadMonitor.setOnTaskEnd(new Runnable() {
            @Override
            public void run() {
                String path = okDownloadTask.getFile().getAbsolutePath();
                Log.d(TAG, "attachTaskEndRunnable::run path:" + path);
                // The download notification is removed 2000 ms after the task ends.
                cancelDownloadDelayed(okDownloadTask.getId());
                // An .apk result installs itself only when the installTip module is enabled; every
                // other result ends with a toast naming the file path.
                if (path.endsWith(".apk")){
                    InstallTipModule tip = AppConfig.Instance.installTip;
                    if (null != tip && tip.open.equals("1")){
                        // auto install apk
                        installApk(path);
                        return ;
                    }
                }
                Utils.safeShowToast(MainActivity.this, "下载已完成，文件已下载至" + path);
            }
        });
        downloadMonitor.start();
    }

    /**
     * Cancels the task it was created with when its broadcast arrives; okDownloadFile registers it
     * for the "cancelOkdownload" action.
     */
    public static class DownloadCancelReceiver
            extends BroadcastReceiver {
        public DownloadTask task;

        public DownloadCancelReceiver(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.task.cancel();
        }
    }

    public DownloadCancelReceiver downloadCancelReceiver;
    /**
     * Starts a download into the public Downloads folder under the given file name, with notify
     * used as the name shown by the download monitor.
     */
    public void okDownloadFile(String url, String name, String notify, String userAgent){

        File contentDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

        // 配置下载
        downloadMonitor.setTaskName(notify);
        DownloadTask.Builder builder = new DownloadTask.Builder(url, contentDirectory);
        builder.setFilename(name);
        // With false, a file that was already downloaded completely is fetched again instead of
        // being reported as done at once.
        builder.setPassIfAlreadyCompleted(false);
        // Progress callbacks come at most every 80 ms, and they are delivered on the download
        // thread rather than the UI thread.
        builder.setMinIntervalMillisCallbackProcess(80);
        builder.setAutoCallbackToUIThread(false);

        okDownloadTask = builder.build();
        // The receiver listens for a broadcast with the plain action string "cancelOkdownload".
        IntentFilter intentFilter = new IntentFilter("cancelOkdownload");
        // 上一个任务已结束时注销它的取消广播
        if (downloadCancelReceiver != null && !StatusUtil.isSameTaskPendingOrRunning(downloadCancelReceiver.task)) {
            // The previous cancel receiver is unregistered only if its task is no longer pending
            // or running; otherwise it stays registered so its broadcast can still cancel that
            // task.
            unregisterReceiver(downloadCancelReceiver);
        }
        // The new receiver is tied to the task just built, so the cancel broadcast reaches the
        // newest download.
        downloadCancelReceiver = new DownloadCancelReceiver(okDownloadTask);
        registerReceiver(downloadCancelReceiver, intentFilter);

        // The task is enqueued with the monitor, all listeners for its id are then detached, and
        // the monitor is attached again, leaving the monitor attached to the running task.
        DownloadTaskManager.getInstance().startTask(okDownloadTask, downloadMonitor);
        DownloadTaskManager.getInstance().cancelTask(okDownloadTask.getId());
        DownloadTaskManager.getInstance().bindTask(okDownloadTask, downloadMonitor);

    }

    // 延时关闭下载通知
    public final void cancelDownloadDelayed(final int taskId){
        // The notification for the id is cancelled 2000 ms later on the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadMonitor.cancelNotification(taskId);
            }
        }, 2000);
    }

    ////////// GUIDE ////////////////////////////////////////////////////////
    @BindView(R.id.guide_view)
    public RelativeLayout mGuideView;
    @BindView(R.id.guide_vp)
    public ViewPager guideVp;
    @BindView(R.id.privacy_view)
    public ConstraintLayout mPrivacyView;
    @BindView(R.id.privacy_btn_agree)
    public Button mPrivacyAgree;
    @BindView(R.id.privacy_btn_refuse)
    public Button mPrivacyRefuse;
    @BindView(R.id.privacy_btn_url1)
    public TextView mPrivacyURL1;
    @BindView(R.id.privacy_btn_url2)
    public TextView mPrivacyURL2;
    @BindView(R.id.privacy_title)
    public TextView mPrivacyTitle;
    @BindView(R.id.privacy_content)
    public TextView mPrivacyContent;
    /**
     * Filled by loadGuideImages; its size sets the number of pages and dots.
     */
    public List<Bitmap> guideBitmaps;
    public List<View> guideViews;
    public ImageView[] guideDots;
    @BindView(R.id.ll_guide_point)
    public LinearLayout llGuidePoint;
    public ImageView guideDot;
    @BindView(R.id.guide_ib_start)
    public Button guideIbStart;
    @BindView(R.id.guide_ib_pre)
    public Button guidePre;
    @BindView(R.id.guide_ib_next)
    public Button guideNext;
    /**
     * -1 until setupGuidePages runs; the next and previous buttons compare the current page
     * against it.
     */
    public int guidePageCount = -1;
    /**
     * Extensions are tried in this order for every image name, so img_guide_1.jpg wins over
     * img_guide_1.png.
     */
    public String[] imageExtensions		= { ".jpg", ".png", ".jpeg" };

    public final void setupGuide(){
        // The guide shows at most once: a disabled config or a stored "true" hides it, and
        // otherwise the key is written right after setup, before the user has seen any page.
        GuideModule guide = AppConfig.Instance.guide;
        if (guide == null || !guide.open.equals("1")) {
            mGuideView.setVisibility(View.GONE);
            return ;
        }
        // Local config values are strings, so only the exact string "true" counts as already
        // shown.
        String show = AppConfig.getLocalConfig(LOCAL_KEY_GUIDE);
        if (show != null && show.equals("true")){
            mGuideView.setVisibility(View.GONE);
            return ;
        }
        setupGuidePages();
        setupGuideDots();

        if (!AppConfig.Instance.guide.color.isEmpty()){
            int color = Color.parseColor(AppConfig.Instance.guide.color);
            // The start button's background has to be a GradientDrawable, since it is cast
            // directly; it then gets a 2 px stroke in the guide color.
            GradientDrawable gd = (GradientDrawable) guideIbStart.getBackground();
            gd.setStroke( 2, color);
            guideIbStart.setTextColor(color);
        }

        AppConfig.writeLocalConfig(LOCAL_KEY_GUIDE, "true");
    }

    public final void setupGuideDots() {
        // Makes one dot per guide view with 20 px side margins; the first dot uses the selected
        // drawable and the rest use the unselected one.
        llGuidePoint = findViewById(R.id.ll_guide_point);
        guideDots = new ImageView[guideViews.size()];
        int len = guideViews.size();
        for (int i = 0; i < len; i++) {
            guideDot = new ImageView(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(20,0,20,0);
            guideDot.setLayoutParams(param);
            guideDots[i] = guideDot;

            if (i == 0) {
                guideDot.setBackgroundResource(R.drawable.guide_dot_select);
                if (!AppConfig.Instance.guide.color.isEmpty()) {
                    int color = Color.parseColor(AppConfig.Instance.guide.color);
                    // 代码设置状态颜色
                    Drawable drawble = this.guideDot.getBackground();
                    // The tint is applied to the wrapped copy of the first dot's background; only
                    // that first dot is tinted here.
                    Drawable newdrawble = DrawableCompat.wrap(drawble);
                    DrawableCompat.setTint(newdrawble,color);
                }
            } else {
                guideDot.setBackgroundResource(R.drawable.guide_dot_unselect);

            }
            llGuidePoint.addView(guideDots[i]);
        }
    }

    /**
     * Loads the configured start URL again; nothing happens before webController exists.
     */
    public void loadMainPage() {
        if (null != webController){
            webController.loadUrl(AppConfig.Instance.appUrl);
        }
    }

    public void loadUrl(String url){
        if (null != webController){
            webController.loadUrl(url);
        }
    }

    public final void setupGuidePages() {
        // Builds one center-cropped image view per loaded bitmap and gives them to the pager; with
        // zero images the pager is empty.
        loadGuideImages();
        guideViews = new ArrayList<>();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        int count = guideBitmaps.size();
        for (int i = 0; i < count; i++) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(guideBitmaps.get(i));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(param);
            guideViews.add(iv);
        }
        guidePageCount = count;
        GuideVpAdapter guideVpAdapter = new GuideVpAdapter(guideViews);
        guideVp.setAdapter(guideVpAdapter);
        // 设置监听
        guideVp.addOnPageChangeListener(this);
        guideNext.setVisibility(View.VISIBLE);
        guidePre.setVisibility(View.GONE);
        // With one page the start button is shown at once, since onPageSelected never fires for a
        // single page.
        if (guidePageCount == 1){
            guideIbStart.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.guide_ib_pre, R.id.guide_ib_next, R.id.guide_ib_start})
    public void onGuideViewClicked(View view) {
        switch (view.getId()) {
            case R.id.guide_ib_pre:
                // Moves one page back and stops at page 0; next stops before guidePageCount.
                int index1 = guideVp.getCurrentItem();
                Log.d(TAG, "onGuideViewClicked 1 index:"+index1 );
                index1-=1;
                if (index1 >= 0){
                    guideVp.setCurrentItem(index1, true);
                }
                break;
            case R.id.guide_ib_next:
                int index = guideVp.getCurrentItem();
                Log.d(TAG, "onGuideViewClicked 2 index1:"+index );
                index+=1;
                if (index < guidePageCount){
                    guideVp.setCurrentItem(index, true);
                }
                break;
            case R.id.guide_ib_start:
                finishGuide();
                break;
        }
    }

    public final void updateGuideButtons(){
        // Next shows before the last page and previous after the first; for example with 3 pages,
        // page 0 shows only next and page 2 shows only previous.
        int index = guideVp.getCurrentItem();
        int vis = index < guidePageCount-1 ? View.VISIBLE:View.GONE;
        guideNext.setVisibility(vis);
        vis = index > 0 ? View.VISIBLE:View.GONE;
        guidePre.setVisibility(vis);
    }

    public final void finishGuide() {
        // Once the guide is hidden, applyUiState can apply the window setup, as long as the ad
        // view is not still showing.
        mGuideView.setVisibility(View.GONE);
        applyUiState();
    }

    public final void loadGuideImages() {
        // Looks for img_guide_1 to img_guide_10 in the app files folder under source/image, taking
        // the first extension found for each number; a missing number is simply skipped.
        guideBitmaps = new ArrayList<>();
        // 最多10张图片
        for (int k = 1; k <= 10; k++) {
            for (int z = 0; z < imageExtensions.length; z++) {
                String imgPath = getFilesDir() + "/source/image";
                String imgName = "img_guide_" + k + imageExtensions[z];
                File file = new File(imgPath, imgName);
                if (file.exists()) {
                    InputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        guideBitmaps.add(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The loop stops after the first existing file for a number, even if decoding
                    // it threw, so other extensions are not tried for that number.
                    break;
                }
            }
        }

        // 本地图片不存在时，加载assets图片，遇到缺失的序号即停止
        if (guideBitmaps.size() == 0) {
            // The assets copy is used only when the files folder produced nothing at all, and it
            // stops at the first number with no image.
            boolean missing = false;
            for (int k = 1; k <= 10; k++) {
                for (int z = 0; z < imageExtensions.length; z++) {
                    String imgName = "img_guide_" + k + imageExtensions[z];
                    Bitmap bitmap = loadAssetBitmap("source/image/"+imgName);
                    if (bitmap != null) {
                        guideBitmaps.add(bitmap);
                        break;
                    }
                    // missing is set only when the last extension also failed for a number; for
                    // example assets with img_guide_1.png and img_guide_2.jpg but no number 3 give
                    // 2 pages.
                    if (z == imageExtensions.length-1) {
                        missing = true;
                    }
                }
                if (missing) {
                    return;
                }
            }
        }
    }

    //////////// END ///////////////////////////////////////////////////////////

    //////////// AD /////////////////////////////////////////////////////
    @BindView(R.id.ad_view)
    public ConstraintLayout mADView;
    @BindView(R.id.timer_ad)
    public Button mTimerAD;
    public final void setupAd(){
        // Without an enabled advertising config the ad view is hidden at once; otherwise it shows,
        // the countdown starts, and the image loads.
        ADModule ad = AppConfig.Instance.advertising;
        if (ad == null || !ad.open.equals("1")) {
            mADView.setVisibility(View.GONE);
            return ;
        }

        // ad.time must be an integer string, since parseInt throws on anything else; it is the
        // number of seconds before the ad closes itself.
        adCountdownSeconds = Integer.parseInt(ad.time);

        mADView .setVisibility(View.VISIBLE);
        mTimerAD.setText("跳过 "+adCountdownSeconds);
        // The first tick runs one second after setup; adCountdown reposts itself each second.
        countdownHandler.postDelayed(adCountdown, 1000);

        loadAdImage();
    }

    // 关闭广告页
    public final void hideAdView(){
        // Hides the ad and then lets applyUiState finish the window setup if the guide is also
        // gone; the countdown is not removed, so a later tick can call this again.
        mADView.setVisibility(View.GONE);
        applyUiState();
    }

    @OnClick({R.id.btn_ad, R.id.timer_ad})
    public void onADViewClicked(View view) {
        switch (view.getId()){
            case R.id.btn_ad:
                Log.i(TAG, "on ad click");
                // Action "0" does nothing, "6" loads the ad URL in the web view and closes the ad,
                // and "7" opens it through Utils.doOpenWeb while the ad stays up.
                String action = AppConfig.Instance.advertising.action;
                if (action.equals("0")){
                    // 无动作
                }else if (action.equals("6")){
                    // 转到某页
                    loadUrl(AppConfig.Instance.advertising.url);
                    hideAdView();
                }else if (action.equals("7")){
                    // 系统浏览器打开
                    Utils.doOpenWeb(this.getApplicationContext(), AppConfig.Instance.advertising.url);
                }
                break;
            case R.id.timer_ad:
                Log.i(TAG, "on ignore click");
                hideAdView();
                break;
        }
    }

    // 广告倒计时
    public int adCountdownSeconds = 3;
    public Handler countdownHandler = new Handler();
    public Runnable adCountdown = new Runnable() {
        @Override
        public void run() {
            // Counts down and closes the ad at 0; with time "3" the label shows 3, then 2 after
            // one second, 1 after two, and the ad closes after three.
            adCountdownSeconds--;
            if (adCountdownSeconds <= 0){
                hideAdView();
            }else{
                mTimerAD.setText("跳过 "+adCountdownSeconds);
                countdownHandler.postDelayed(adCountdown, 1000);
            }

        }
    };


    public final void loadAdImage() {
        // Tries img_ad with each extension in the files folder under source/image, then the same
        // names in assets; if none loads, the view keeps its layout image.
        ImageView img = findViewById(R.id.img_ad);
        boolean success = false;
        for (int z = 0; z < imageExtensions.length; z++) {
            String imgPath = this.getFilesDir() + "/source/image";
            String imgName = "img_ad" + imageExtensions[z];
            File file = new File(imgPath, imgName);
            if (file.exists()){
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    img.setImageBitmap(bitmap);
                    success = true;
                } catch (Exception e){
                    e.printStackTrace();
                    success = false;
                }
                // A file that exists but fails to decode moves on to the next extension instead of
                // stopping.
                if (success){break;}
            }
        }

        // 本地图片不存在时，加载assets图片
        if (!success) {
            for (int z = 0; z < imageExtensions.length; z++) {
                String imgName = "img_ad" + imageExtensions[z];
                Bitmap bitmap = loadAssetBitmap("source/image/"+imgName);
                if (bitmap != null) {
                    img.setImageBitmap(bitmap);
                    break;
                }
            }

        }
        // Crop scaling and match-parent size are applied whether or not an image was found.
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ViewGroup.LayoutParams params = img.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        img.setLayoutParams(params);
    }
    //////////////////////////////////////////////////////////////////




    public boolean exitPending = false;
    /**
     * Handles the back key from the exit config: back "0" ignores it, types "0" and "1" go back in
     * page history first, types "0" and "2" need a second press within 1 s, and stat "1" exits the
     * process instead of going home.
     */
    public final void handleBackKey(){
        BackBtnModule backBtn = AppConfig.Instance.exit;
        // With no enabled exit config, back goes back in history if it can and otherwise falls to
        // the double-press exit.
        if (backBtn == null || !backBtn.open.equals("1")){
            // 采用默认策略
            if (webController.canGoBack()){
                webController.goBack();
            }else{
                exitOnDoubleBack();
            }
            return ;
        }
        // 首先判断是否需要返回页面
        if (backBtn.back.equals("0")){
            // Back "0" makes the key do nothing at all.
            return ;
        }
        // Type "2" skips page history: for example on a page with history, the first press shows
        // the toast and a second press within 1 s leaves the app.
        if ((backBtn.type.equals("0") || backBtn.type.equals("1")) && webController.canGoBack()){
            webController.goBack();
            return ;
        }

        //判断是否需要按两次退出
        if (backBtn.type.equals("0") || backBtn.type.equals("2")){
            // The first press only shows a toast and arms exitPending for 1000 ms; a second press
            // inside that time continues to the exit steps below.
            if (!exitPending){
                Utils.safeShowToast(this, "再按一次返回退出程序");
                exitPending = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 1000);

                return ;
            }
        }

        //判断是否需要弹框
        if (backBtn.exitConfirm.equals("1")){
            // With exitConfirm "1" the user must confirm; cancel does nothing, and any dismissal
            // reapplies the system bar setting.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("提示");
            builder.setMessage("是否确认退出程序？");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // stat "1" ends the process, clearing cookies when clearCookie is "1";
                    // otherwise the app goes to the home screen and keeps running.
                    if (backBtn.stat.equals("1")){
                        trueExit(backBtn.clearCookie.equals("1"));
                    }else {
                        goHome();
                    }

                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setupDecorBar();
                }
            });
            builder.create().show();
        }else{
            if (backBtn.stat.equals("1")){
                trueExit(backBtn.clearCookie.equals("1"));
            }else {
                goHome();
            }
        }

    }

    /**
     * Kills the process at once on the second press within 1000 ms of the first; the first press
     * shows a toast and arms the window.
     */
    public final void exitOnDoubleBack(){
        if(exitPending){
            Process.killProcess(Process.myPid());
        }else{
            exitPending = true;
            Utils.safeShowToast(this, "再按一次返回退出程序");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 1000);
        }

    }

    /**
     * 标题栏左右按钮点击事件
     */
    public View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onHeaderButtonClick(view);
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  应用设置模块
    //
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * 按配置隐藏底部系统导航栏
     */

    public void setupDecorBar() {
        // Used after every bottom sheet or dialog closes to hide the navigation bar again, but
        // only when the hideBottom module is enabled.
        HideBottomModule hideBottom = AppConfig.Instance.hideBottom;
        if (hideBottom != null && hideBottom.open.equals("1")){
            hideSystemBars();
        }
    }

    /**
     * 设置隐私协议弹框
     */
    public final void setupPrivacyView(){
        // The privacy overlay shows when the agreement config is enabled, unless the user agreed
        // before and the type is "1"; other types show it on every launch.
        PrivacyModule agreement = AppConfig.Instance.agreement;
        if (agreement == null || !agreement.open.equals("1")) {
            mPrivacyView.setVisibility(View.GONE);
            return ;
        }
        String confirm = AppConfig.getLocalConfig(LOCAL_KEY_PRIVACY);
        if (confirm != null && confirm.equals("true") && agreement.type.equals("1")){
            mPrivacyView.setVisibility(View.GONE);
            return ;
        }
        // Each link text hides itself when its link or its label is null or empty.
        if (agreement.leftLink == null || agreement.leftText == null || agreement.leftLink.isEmpty()
                || agreement.leftText.isEmpty()){
            mPrivacyURL1.setVisibility(View.GONE);
        }
        if (agreement.rightLink == null || agreement.rightText == null || agreement.rightLink.isEmpty()
                || agreement.rightText.isEmpty()){
            mPrivacyURL2.setVisibility(View.GONE);
        }

        mPrivacyView.setVisibility(View.VISIBLE);
        mPrivacyTitle.setText(agreement.title);
        try {
            // The content is stored URL-encoded and decoded as UTF-8; if decoding throws, the raw
            // text is shown.
            mPrivacyContent.setText(URLDecoder.decode(agreement.content, "UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
            mPrivacyContent.setText(agreement.content);
        }

        mPrivacyRefuse.setText(agreement.cancleBtn);
        mPrivacyAgree.setText(agreement.confirmBtn);
    }

    @OnClick({R.id.privacy_btn_agree, R.id.privacy_btn_refuse, R.id.privacy_btn_url1, R.id.privacy_btn_url2})
    public void onPrivacyBtnClick(View view) {
        // Agree hides the overlay and stores the flag, refuse kills the process, and the two link
        // texts open their configured URLs.
        switch (view.getId()) {
            case R.id.privacy_btn_agree:
                mPrivacyView.setVisibility(View.GONE);
                // Stored even when type is not "1", where setupPrivacyView ignores it and shows
                // the overlay again on the next launch.
                AppConfig.writeLocalConfig(LOCAL_KEY_PRIVACY, "true");
                break;
            case R.id.privacy_btn_refuse:
                Process.killProcess(Process.myPid());
                break;
            case R.id.privacy_btn_url1:
                Utils.doOpenWeb(this, AppConfig.Instance.agreement.leftLink);
                break;
            case R.id.privacy_btn_url2:
                Utils.doOpenWeb(this, AppConfig.Instance.agreement.rightLink);
                break;
        }
    }

    /**
     * 设置下拉刷新
     */
    public void setupRefresh(){
        // Load-more is always off; pull-to-refresh is on only when the fresh module is enabled and
        // then reloads the page.
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        RefreshModule fresh = AppConfig.Instance.fresh;
        if (fresh != null && fresh.open.equals("1")){
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setEnableAutoLoadMore(false);
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    reload();
                    // The refresh spinner is closed 1000 ms after the reload is started,
                    // regardless of whether the page has finished loading.
                    refreshLayout.finishRefresh(1000);
                }
            });
        }else{
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setEnableAutoLoadMore(false);
            refreshLayout.setEnableRefresh(false);
        }
    }

    /**
     * 设置页面加载样式
     */
    public final void setupLoadStyle(){
        // The progress bar starts hidden; type "1" hands it to webController, type "2" hands over
        // the spinner animation instead, and a disabled config hides the spinner.
        mWebProgress.hide();
        LoadingStyleModule loadStyle = AppConfig.Instance.loadStyle;
        if (loadStyle == null || !loadStyle.open.equals("1")){
            mWebLoadingAni.hide();
        }else{
            String type = loadStyle.type;
            if (type.equals("1")){
                // progress
                mWebLoadingAni.hide();
                if (!loadStyle.color.isEmpty()){
                    mWebProgress.setColor(loadStyle.color);
                }
                // Only a non-empty color string is applied; the empty case keeps the default color
                // of the progress bar.
                webController.setProgressView(mWebProgress);
            }else if (type.equals("2")){
                // ani
                if (!loadStyle.color.isEmpty()){
                    mWebLoadingAni.setIndicatorColor(Color.parseColor(loadStyle.color));
                }
                webController.setLoadingAni(mWebLoadingAni);

            }
        }
    }

    public void setupBottomDialog(){
        BottomDialogModule bottomBar = AppConfig.Instance.bottomBar;
        // 没启用配置
        if (bottomBar != null && !bottomBar.open.equals("1")){

        }
    }

    @SuppressLint("RestrictedApi")
    public void showBottomDialog(){
        // Builds the grid sheet from menu_bottom_grid; the first list.size() menu slots get the
        // config icon and label, the rest stay hidden, and entries beyond the number of slots are
        // dropped.
        BottomDialogModule bottomBar = AppConfig.Instance.bottomBar;
        // 没启用配置
        if (bottomBar == null || !bottomBar.open.equals("1")){
            return ;
        }
        // 底部弹框选项列表
        SupportMenuInflater inflater = new SupportMenuInflater(this);
        MenuBuilder menu = new MenuBuilder(this);
        inflater.inflate(R.menu.menu_bottom_grid, menu);
        // 先隐藏全部选项
        List<MenuItem> actions = new ArrayList<>();
        for (int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
            actions.add(item);
        }
        if (bottomBar.list != null){
            for (int i=0; i<bottomBar.list.size(); i++){
                if (i>=actions.size()) break;
                MenuItem item = actions.get(i);
                item.setVisible(true);
                ButtonItem bitem = bottomBar.list.get(i);
                // A missing drawable name resolves to 0, giving that item no icon.
                int rid = getResources().getIdentifier(bitem.icon, "drawable", getPackageName());
                item.setIcon(rid);
                item.setTitle(bitem.label);
            }
        }

        BottomDialog dialog = new BottomDialog(this);
        dialog.setBackgroundColor(Color.parseColor(bottomBar.backgroundColor));
        dialog.setTextColor(Color.parseColor(bottomBar.color));
        dialog.setLayout(1);
        dialog.setOrientation(1);
        dialog.setMenu(menu, new OnItemClickListener(){
            @Override
            public void onItemClick(BottomDialogItem item) {
                Log.i(TAG, "OnItemClickListener id:" + item.getId());
                // The click passes the item's position, which matches the config list index used
                // by onBottomDialogItemClick.
                onBottomDialogItemClick(item.getIndex());
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                Log.d(TAG, "DialogInterface onCancel");
                setupDecorBar();
            }
        });
        dialog.show();

    }

    /**
     * Runs the config entry at the index; action "97" passes "right" and "5" passes "menu", and an
     * out-of-range index is ignored.
     */
    public final void onBottomDialogItemClick(int index){
        BottomDialogModule bottomBar = AppConfig.Instance.bottomBar;
        if (bottomBar == null || !bottomBar.open.equals("1")){
            return ;
        }

        List<ButtonItem> list = bottomBar.list;
        if (list != null && index < list.size()){
            ButtonItem item = bottomBar.list.get(index);
            String dr = "";
            if (item.action.equals("97")){
                dr = "right";
            }else if (item.action.equals("5")){
                dr = "menu";
            }
            Utils.doBtnAction(this, item, dr);
        }
    }

    public void checkNetStateModule(){
        // When the noNet module is enabled, shows or hides the no-network view from netState; a
        // hide is still blocked after forceShowNonet.
        NoNetModule noNet = AppConfig.Instance.noNet;
        if (noNet != null && noNet.open.equals("1")){
            setNoNetShow(!isNetConnect());
        }
    }

    /**
     * Returns null when the asset is missing or cannot be opened; callers use null to try the next
     * name.
     */
    public final Bitmap loadAssetBitmap(String name){
        // 加载assets图片
        Bitmap bitmap = null;
        try {
            InputStream is = getAssets().open(name);
            bitmap= BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    public void sendEmptyMessage(int what) {
        // Forwards to the MainHandler created in onCreate, so the message is handled on the looper
        // that handler is bound to.
        handler.sendEmptyMessage(what);
    }


    // 广告页和引导页都关闭后设置界面
    public final void applyUiState(){
        // Does nothing while the ad or guide overlay is visible; hideAdView and finishGuide call
        // this again when each closes, and onResume does too.
        if (mADView.getVisibility() == ConstraintLayout.VISIBLE){
            return ;
        }
        if (mGuideView.getVisibility() == ConstraintLayout.VISIBLE){
            return ;
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Removes any full-screen or translucent-status flags left from startup before the status
        // bar module applies its own mode.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        // Reapplies status bar, header and system bar settings in order, since setupStatusBar and
        // setupHeader both depend on the status bar mode.
        clearTranslucentStatusBar();
        setupStatusBar();
        setupHeader();
        setupDecorBar();
        // 延时刷新主界面布局
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMainView();
            }
        }, 100);

    }

    // 刷新根布局和底部导航
    public final void refreshMainView(){
        // Redraws the root view and lays out the bottom navigation again, 100 ms after
        // applyUiState posted it.
        rootViewGroup.invalidate();
        ConstraintLayout nav_view = findViewById(R.id.nav_view);
        nav_view.requestLayout();
    }

    public String getUrl(){
        // Returns an empty string instead of null when webController is not yet created.
        if (null != webController){
            return webController.getUrl();
        }else{
            return "";
        }
    }

    public ViewGroup getRootViewGroup(){
        return this.rootViewGroup;
    }



    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  进入流程
    //
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: window and static references come first, setupStatusBar runs before
        // setContentView, the views are bound, and then webController is created before any setup*
        // call that uses it.
        super.onCreate(savedInstanceState);
        initWindow();

        // Static instance and netChangeListener are set so that Utils and NetBroadcastReceiver can
        // reach this activity.
        instance = this;
        netChangeListener = this;
        updateNetState();
        this.handler = new MainHandler(this);

        WebViewInjectInterface.setActivity(this);

        // 初始配置
        WXManager.initialize(this);
        QqLogin.init(this);
        SdkFlags.init(this);
        IconFontUtils.init(this);

        // Called before setContentView; when the status bar module is disabled this sets the
        // full-screen flag, which applyUiState clears later.
        setupStatusBar();

        setContentView(R.layout.activity_main);
        setSupportActionBar(mToolbar);
        ButterKnife.bind(this);

        // 根据配置初始化
        setupBottomNav();

        // rootViewGroup must be set before applyUiState's delayed refresh runs, since
        // refreshMainView invalidates it.
        this.rootViewGroup = this.findViewById(R.id.root_view);

        // 创建WEBVIEW
        webController = new WebViewSwitcher(mWebviewRoot, this, AppConfig.Instance.useX5 != null && AppConfig.Instance.useX5.open.equals("1"));

        // 设置ActionBar
        ActionBar actionbar = getSupportActionBar();
        // The setup* calls that follow, setupLoadStyle, setupUserAgent and setupLongPress among
        // them, use webController directly. setupAd and setupGuide run after the start URL is
        // loaded, so the page loads behind the overlays.
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
        }
        // 设置ToolBar
        setupHeader();
        // 设置导航菜单
        setupNavMenu();
        // 设置下拉弹窗菜单
        setupDropdownMenu();
        // 设置刷新模块
        setupRefresh();
        // 设置loading模块
        setupLoadStyle();
        // 设置User Agent
        setupUserAgent();
        // 设置SWIPE BACK
        setupSwipeBack();
        // 设置底部系统栏
        setupDecorBar();
        // 设置隐私弹框
        setupPrivacyView();
        // 设置长按动作
        setupLongPress();
        // 加载首页URL
        webController.loadUrl(AppConfig.Instance.appUrl);
        // 打开广告页
        setupAd();
        // 打开引导页
        setupGuide();
        // The package name and version name are only logged.
        Log.i(TAG, "app name:"+Utils.getPackageName());
        Log.i(TAG, "app version:"+Utils.getVersionName());
        // 下载模式
        setupDownloadMonitor();
        // Analytics and push setup run after the UI is built, followed by an update check in
        // AppUpdater and the expiry check.
        UmengInit.initUmeng(this);
        PushInit.initPush(this);
        appUpdater = new AppUpdater(this);
        appUpdater.checkUpdate();
        // 检查App是否过期
        checkAppExpiry();
    }

    public AppUpdater appUpdater;

    public final void checkAppExpiry() {
        // Runs on a new thread: waits 3 seconds, fetches JSON from the configured URL, and on any
        // non-empty response that does not pass shows a dialog that cannot be cancelled and whose
        // only button clears cookies and exits.
        final String checkUrl = ConfigAdapter.dibaqu.secureUrl;
        final long currentTime = new Date().getTime();
        long ts = currentTime / 1000;
        // The timestamp is rounded down to a 600-second step, so the URL stays the same within
        // each ten-minute window; for example ts 1000 gives t=600 and ts 1250 gives t=1200.
        final String url = checkUrl + "?t=" + (ts - ts % 600);
        new Thread() {
            @Override
            public void run() {
                String msg = "App 已过期";
                try {
                    // The 3 second pause runs on the background thread, not on the UI thread.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // get result
                String json = Utils.httpGetString(url);
                boolean isSuccess = false;
                // An empty response, such as a failed request that returns empty text, shows
                // nothing and lets the app keep running.
                if (!json.isEmpty()){
                    String serverMsg = "App 已过期";
                    try{
                        JSONObject obj = new JSONObject(json);
                        String status = obj.getString("status");
                        serverMsg = obj.getString("msg");
                        // Status "0" passes only when the current time is before midnight of the
                        // "date" field in the device time zone; any other status shows the server
                        // message.
                        if (status.equals("0")){
                            String expiredStr = obj.getString("date");
                            // For example date "2030-01-01" passes only before the start of that
                            // day, and at or after it the dialog shows.
                            long expireTime = new SimpleDateFormat("yyyy-MM-dd").parse(expiredStr).getTime();
                            if (currentTime < expireTime){
                                msg = serverMsg;
                                isSuccess = true;
                            }
                        } else {
                            msg = serverMsg;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        msg = serverMsg;
                    }

                    // A parse error or missing field also ends up here, showing the server message
                    // if it was read, or the default text if not.
                    if (!isSuccess){
                        final String errorMessage = msg;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                // setCancelable(false) means back and outside taps cannot close
                                // the dialog, so the only way on is the button that calls
                                // trueExit(true).
                                builder.setCancelable(false);
                                builder.setTitle("提示");
                                builder.setMessage(errorMessage);
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        trueExit(true);
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }

                }
            }
        }.start();
    }

}
