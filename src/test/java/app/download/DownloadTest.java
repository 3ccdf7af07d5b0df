/*
 * Robolectric tests for MainActivity's download flow against a loopback MockWebServer. setUp
 * prepares the OkDownload provider, the server, fake free space and a started activity with
 * storage granted. The download helper routes requests through a dispatcher and starts the
 * activity's download. The tests poll with AppRule.waitFor and check the storage prompt, the
 * completion toast, file and notification, cancellation by broadcast, and the install intent for
 * an APK.
 */
package app.download;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.myapp.app.AppRule;
import com.myapp.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A new server for each test instance; tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Both storage permissions, granted in setUp and denied by the first test to trigger the
     * prompt.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set up under this authority before the activity starts any download.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.dcloud.ONHJPVKBG.com.liulishuo.okdownload");
        // Port 0 lets the system pick a free port, which server.url later supplies.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Robolectric reports 0 free bytes: OkDownload would end PRE_ALLOCATE_FAILED
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        activity = new AppRule().start();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void download(String name, final MockResponse response) {
        // Each call replaces the dispatcher, so the response always belongs to the latest
        // download.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // MockWebServer would send a body after HEAD and break the kept-alive connection
                return "HEAD".equals(request.getMethod())
                        ? new MockResponse().setHeader("Content-Length", response.getBody().size()) : response;
            }
        });
        // Always passes text/plain as the MIME type, whatever the file name.
        activity.downloadFile(server.url("/" + name).toString(), name, "text/plain");
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by the current task's id and returns null until one has been
        // posted.
        Notification n = shadowOf(nm).getNotification(activity.okDownloadTask.getId());
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadAsksStorageThenCompletesWithToastFileAndNotification() throws Exception {
        // With storage denied, the first call must only ask for permission, tagged
        // REQUEST_DOWNLOAD_PERM.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        activity.downloadFile(server.url("/doc.txt").toString(), "doc.txt", "text/plain");
        assertEquals(MainActivity.REQUEST_DOWNLOAD_PERM, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // After granting, the same file is requested again, this time served by the dispatcher.
        download("doc.txt", new MockResponse().setBody("hello file"));
        // Waits on the toast because the download finishes on a background thread.
        AppRule.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载已完成"));
        String path = activity.okDownloadTask.getFile().getAbsolutePath();
        // The toast must end with the absolute path of the task's file.
        assertEquals("下载已完成，文件已下载至" + path, ShadowToast.getTextOfLatestToast());
        assertEquals("hello file", new String(Files.readAllBytes(activity.okDownloadTask.getFile().toPath()), "UTF-8"));
        assertEquals("下载完成", notificationText());
    }

    @Test
    public void cancelBroadcastCancelsRunningTask() throws Exception {
        // 200000 bytes at 1024 bytes per 100 ms take about 20 seconds, leaving time to cancel
        // mid-transfer.
        download("big.bin", new MockResponse().setBody(new okio.Buffer().write(new byte[200_000])).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        // A text ending in % shows that progress has been reported.
        AppRule.waitFor(() -> notificationText() != null && notificationText().endsWith("%"));
        // setPackage keeps the broadcast inside this app's package.
        activity.sendBroadcast(new Intent("cancelOkdownload").setPackage(activity.getPackageName()));
        AppRule.waitFor(() -> "已取消".equals(notificationText()));
        // OkDownload may still report progress from its own thread after the end
        activity.downloadMonitor.progress(activity.okDownloadTask, 64_000, 200_000);
        // 64000 of 200000 would read as 32%, so this assertion shows the late callback left the
        // cancelled text in place.
        assertEquals("已取消", notificationText());
    }

    @Test
    public void finishedApkStartsInstall() throws Exception {
        // Only the .apk name differs from the other tests; the MIME type passed is still
        // text/plain.
        download("app.apk", new MockResponse().setBody("apk"));
        AppRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The install intent must carry the APK MIME type, not the text/plain given to
        // downloadFile.
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
