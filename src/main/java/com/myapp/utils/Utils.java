/*
 * Static helpers for the activity, the page bridge and the handler. They cover manifest and
 * package lookups, toasts and external links, configured button actions, HTTP GETs, QR decoding,
 * and saving and sharing images. Many of them reach the app through the static
 * MainActivity.instance, so they need that activity to exist. Image work goes through loadBytes,
 * which reads a data: URL or an http(s) GET, and fileNameFor, which picks the file extension.
 * Downloads run on new threads and report back through safeShowToast, runOnUiThread or messages to
 * the activity's handler.
 */
package com.myapp.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.myapp.app.MainActivity;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.ButtonItem;
import com.myapp.wrap.config.LongPressModule;
import com.myapp.wrap.webview.WebViewInjectInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Utils {
    private static final String TAG = "Utils";
    private static final int HTTP_TIMEOUT = 5000;

    // Reads a <meta-data> value of the <application> element; "" when absent.
    public static String getMeta(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // meta.get is used rather than getString because manifest values may be parsed as
            // numbers or booleans. String.valueOf turns an int 123 into "123".
            if (meta == null || meta.get(name) == null) {
                return "";
            }
            return String.valueOf(meta.get(name));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Shows a toast from any thread.
    public static void safeShowToast(Context context, final String text) {
        if (context == null) {
            return;
        }
        // The application context outlives the caller, so a toast posted from an activity that is
        // finishing still has a valid context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The toast is always posted, even from the main thread, so it shows on a later loop turn
        // after the current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Opens a URL or app scheme outside the app.
    public static void doOpenWeb(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a context that is not an activity, such as the application context,
            // start the viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app can open " + url);
            safeShowToast(context, "没有可以打开该链接的应用");
        }
    }

    // Runs the action code of a configured button.
    public static void doBtnAction(MainActivity activity, ButtonItem item, String direction) {
        if (activity == null || item == null || item.action == null) {
            return;
        }
        // Action codes are strings from the config. For example, "6" passes item.url to
        // activity.loadUrl, while "7" opens the same url with doOpenWeb outside the app.
        switch (item.action) {
            case "1":
                activity.loadMainPage();
                break;
            case "2":
                activity.goBack();
                break;
            case "3":
                activity.goForward();
                break;
            case "4":
                activity.reload();
                break;
            case "5":
                activity.toggleSlideMenu();
                break;
            case "6":
                activity.loadUrl(item.url);
                break;
            case "7":
                doOpenWeb(activity, item.url);
                break;
            case "8":
                activity.openScanQRCode();
                break;
            // direction is read only by code 97. All other codes ignore it.
            case "97":
                activity.toggleMenuDown(direction);
                break;
            case "98":
                activity.showBottomDialog();
                break;
            default:
                // "0" and unknown codes do nothing
                break;
        }
    }

    // A button is shown unless its open flag is "0".
    public static boolean checkButtonItemOpen(ButtonItem item) {
        // A null open flag also counts as shown. Only the exact string "0" hides a button.
        return item != null && !"0".equals(item.open);
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For 10 dp at density 2.75:
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }

    public static boolean copyToClipboard(String text) {
        try {
            // A null MainActivity.instance throws here, and the catch turns that into false.
            // getPackageName and getVersionName below also answer "" on failure.
            ClipboardManager cm = (ClipboardManager) MainActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return false;
            }
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getPackageName() {
        try {
            return MainActivity.instance.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersionName() {
        try {
            MainActivity activity = MainActivity.instance;
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none, and "" spares callers a null check.
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Body of a GET request; "" on any failure or a status other than 200.
    public static String httpGetString(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            // A redirect that HttpURLConnection does not follow, such as http to https, ends here
            // as a 3xx and gives "".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream is = conn.getInputStream();
            try {
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new String(readAll(is), "UTF-8");
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // disconnect also runs after the early return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Loads the image at url off the UI thread and decodes a QR code from it.
    public static void decodeQRCodeFromUrl(final String url) {
        new Thread() {
            @Override
            public void run() {
                String text = null;
                try {
                    byte[] data = loadBytes(url);
                    // decodeByteArray returns null for bytes that are not an image, and that path
                    // ends in the not-found toast.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        text = decodeQRCode(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainActivity activity = MainActivity.instance;
                // A failed load, a failed decode and an image with no code all end in the same
                // toast. A found text goes to MainHandler, which calls onQRCodeResult on the main
                // thread.
                if (text == null) {
                    safeShowToast(activity, "未识别到二维码");
                } else if (activity != null && activity.handler != null) {
                    activity.handler.obtainMessage(MainActivity.MESSAGE_QRCODE, text).sendToTarget();
                }
            }
        }.start();
    }

    private static String decodeQRCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The array holds one int per pixel: a 1000x1000 image needs 4,000,000 bytes on top of the
        // bitmap itself.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time searching, which the background thread that calls this can
        // afford.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new QRCodeReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (Exception e) {
            Log.d(TAG, "no QR code: " + e);
            return null;
        }
    }

    // A scanned text: opens http(s) links when configured, else hands it to the page.
    public static void onQRCodeResult(String text) {
        LongPressModule longPress = AppConfig.Instance == null ? null : AppConfig.Instance.longPress;
        if (longPress != null && "1".equals(longPress.qecodeOpenWeb) && text != null
                && (text.startsWith("http://") || text.startsWith("https://"))) {
            MainActivity.instance.loadUrl(text);
        } else {
            // Everything else goes to the injected page interface, including a null text.
            WebViewInjectInterface.instance.onQRCodeResult(text);
        }
    }

    // Saves an image URL into the public pictures folder: data URLs at once (then scanned for the
    // gallery), others by DownloadManager.
    public static void saveUrlToPicture(String url) {
        MainActivity activity = MainActivity.instance;
        try {
            // The timestamp keeps saves from overwriting each other. For example,
            // data:image/png;base64,... gives img_<millis>.png. A null url throws inside
            // fileNameFor and ends in the failure toast.
            String name = fileNameFor(url, "img_" + System.currentTimeMillis());
            if (url.startsWith("data:")) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = writeFile(new File(dir, name), decodeDataUrl(url));
                // The scan makes a file written by path show up in the gallery without waiting for
                // the system's own media scan.
                MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
                safeShowToast(activity, "图片已保存至" + file.getAbsolutePath());
            } else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The toast below reports only that the save has started. DownloadManager's own
                // notification shows when it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, name);
                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                // This path must match setDestinationInExternalPublicDir above, because it is what
                // cacheDownloadPath records for the pending file.
                File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
                activity.cacheDownloadPath(target.getAbsolutePath());
                safeShowToast(activity, "开始保存图片");
            }
        } catch (Exception e) {
            e.printStackTrace();
            safeShowToast(activity, "保存图片失败");
        }
    }

    // Downloads an image off the UI thread and opens the system share sheet for it.
    public static void systemShareImg(final MainActivity activity, final String url) {
        new Thread() {
            @Override
            public void run() {
                final File file;
                try {
                    // The millisecond timestamp gives each share its own file name.
                    file = downloadToCache(activity, url, "share_" + System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                    safeShowToast(activity, "分享图片失败");
                    return;
                }
                // The chooser is started on the main thread, after the download has run on this
                // one.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri(activity, file));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivityForResult(Intent.createChooser(intent, "分享图片"),
                                    MainActivity.REQUEST_SYSTEM_SHARE_IMG);
                        } catch (Exception e) {
                            e.printStackTrace();
                            safeShowToast(activity, "分享图片失败");
                        }
                    }
                });
            }
        }.start();
    }

    // Downloads images off the UI thread, then hands their uris to the handler for sharing.
    public static void downloadShareImgs(List<String> urls) {
        // The list is copied so the caller may change its own list while the thread runs.
        final List<String> list = new ArrayList<>(urls);
        final MainActivity activity = MainActivity.instance;
        new Thread() {
            @Override
            public void run() {
                ArrayList<Uri> uris = new ArrayList<>();
                long time = System.currentTimeMillis();
                for (int i = 0; i < list.size(); i++) {
                    try {
                        // The index keeps one batch's files apart, for example share_<time>_0.png
                        // and share_<time>_1.jpg.
                        File file = downloadToCache(activity, list.get(i), "share_" + time + "_" + i);
                        uris.add(fileUri(activity, file));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (uris.isEmpty()) {
                    safeShowToast(activity, "分享图片失败");
                    return;
                }
                // The uris cross to the main thread through MainHandler, which opens the
                // multi-image share sheet.
                activity.handler.obtainMessage(MainActivity.MESSAGE_SHARE_DOWNLOAD, uris).sendToTarget();
            }
        }.start();
    }

    private static Uri fileUri(Context context, File file) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    // The shared download helper: the image at url into the cache dir.
    private static File downloadToCache(Context context, String url, String baseName) throws IOException {
        // The cache dir is private to the app, which is why sharing goes through fileUri.
        return writeFile(new File(context.getCacheDir(), fileNameFor(url, baseName)), loadBytes(url));
    }

    private static File writeFile(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        // A folder that cannot be created becomes an IOException, which each caller turns into its
        // failure toast.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // FileOutputStream truncates, so an existing file with the same name is overwritten.
            fos.write(data);
        } finally {
            fos.close();
        }
        return file;
    }

    // Bytes of a data: URL or of an http(s) GET.
    private static byte[] loadBytes(String url) throws IOException {
        // null and "" fail the same way a bad download does.
        if (url == null || url.isEmpty()) {
            throw new IOException("empty url");
        }
        if (url.startsWith("data:")) {
            return decodeDataUrl(url);
        }
        // A URL whose scheme opens a connection that is not HTTP fails this cast with
        // ClassCastException. Callers catch it as Exception.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            // getResponseCode sends the request, and same-protocol redirects are followed first,
            // so code is the final status.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream is = conn.getInputStream();
            try {
                return readAll(is);
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] decodeDataUrl(String url) throws IOException {
        // The split is at the first comma: the head holds the media type and parameters, and the
        // body holds the payload. For example, data:image/png;base64,... gives the head
        // data:image/png;base64.
        int comma = url.indexOf(',');
        if (comma < 0) {
            throw new IOException("bad data url");
        }
        String head = url.substring(0, comma);
        String body = url.substring(comma + 1);
        try {
            // Only a head ending in ;base64 is treated as base64. Any other body is
            // percent-encoded text, decoded and turned back into UTF-8 bytes, and URLDecoder also
            // turns + into a space.
            if (head.endsWith(";base64")) {
                return Base64.decode(body, Base64.DEFAULT);
            }
            return URLDecoder.decode(body, "UTF-8").getBytes("UTF-8");
        } catch (IllegalArgumentException e) {
            throw new IOException("bad data url", e);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The stream is read to its end with no size limit, so the whole body is held in memory.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // baseName plus an image extension taken from the data URL type or the URL path.
    private static String fileNameFor(String url, String baseName) {
        String ext = ".jpg";
        // "data:image/" is 11 characters, so the subtype starts at index 11. For example,
        // data:image/jpeg;base64,... gives jpeg and so .jpg, and data:image/svg+xml,... gives
        // .svg.
        if (url.startsWith("data:image/")) {
            int end = url.indexOf(';');
            // Without parameters, the type ends at the comma.
            if (end < 0) {
                end = url.indexOf(',');
            }
            // end must lie past 11 for the type to be non-empty, or .jpg stays. Other subtypes are
            // used as they are, so webp gives .webp.
            if (end > 11) {
                String type = url.substring(11, end).toLowerCase();
                ext = "." + ("jpeg".equals(type) ? "jpg" : ("svg+xml".equals(type) ? "svg" : type));
            }
        } else {
            // The path leaves out the query and fragment, so /a.png?x=1 still matches .png.
            String path = Uri.parse(url).getPath();
            if (path != null) {
                String lower = path.toLowerCase();
                // An unknown or missing extension keeps the .jpg default. A .jpeg path keeps .jpeg
                // here, unlike a data URL of type jpeg, which becomes .jpg.
                String[] known = {".png", ".gif", ".webp", ".bmp", ".jpeg", ".jpg"};
                for (String k : known) {
                    if (lower.endsWith(k)) {
                        ext = k;
                        break;
                    }
                }
            }
        }
        return baseName + ext;
    }
}
