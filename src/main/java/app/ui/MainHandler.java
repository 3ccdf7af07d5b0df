/*
 * Routes messages to main-thread actions by their what code, for example those sent by Utils'
 * download and QR threads. Each case casts msg.obj to the type its sender attaches: a String for a
 * QR text and an ArrayList of Uri for shared images.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.sdk.WXManager;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;

import java.util.ArrayList;

// Handles MainActivity's MESSAGE_* codes on the main thread.
public class MainHandler extends Handler {
    private final MainActivity activity;

    public MainHandler(MainActivity activity) {
        // The handler is bound to the main looper whatever thread creates it, so handleMessage may
        // start activities and touch views.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MainActivity.MESSAGE_QRCODE:
                Utils.onQRCodeResult((String) msg.obj);
                break;
            case MainActivity.MESSAGE_WX_DOWNLOAD:
            // Both WeChat download codes end the same way, by sending the pending share.
            case MainActivity.MESSAGE_WXSHARE_DOWNLOAD:
                WXManager.sendPendingShare();
                break;
            case MainActivity.MESSAGE_SHARE_DOWNLOAD:
                shareImages((ArrayList<Uri>) msg.obj);
                break;
            case MainActivity.MESSAGE_WX_AUTH:
                WXManager.callbackAuthResult();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    // System share sheet for the downloaded images.
    private void shareImages(ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The chosen app can read the FileProvider content uris only through this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, "分享图片"), MainActivity.REQUEST_SYSTEM_SHARE_IMGS);
    }
}
