package app.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.myapp.app.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * OkDownload listener that shows one progress notification per task (id = task id).
 * Callbacks arrive on background threads; the end runnable is posted to the main thread.
 */
public class DownloadMonitor extends DownloadListener1 {
    /**
     * Low importance keeps the frequent progress updates silent.
     */
    private static final String CHANNEL_ID = "download";
    private static final int TAG_NAME = 0x646c6e; // task tag holding the name shown for it
    private static final int TAG_ENDED = 0x646c65; // task tag set once that task object has ended
    /**
     * Lies outside the -1..100 range a progress call can produce, so an ended entry never counts
     * as an unchanged percent.
     */
    private static final int ENDED = Integer.MIN_VALUE; // percent passed by taskEnd
    private MainActivity activity;
    private NotificationManager manager;
    private String taskName = "";
    private Runnable onTaskEnd;
    // task id -> last percent shown (-1: indeterminate, ENDED: ended), for throttling and release()
    private final Map<Integer, Integer> shown = new HashMap<Integer, Integer>();

    public DownloadMonitor(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Read at taskStart and stored on the task, so changing it later renames only tasks started
     * afterwards.
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setOnTaskEnd(Runnable onTaskEnd) {
        this.onTaskEnd = onTaskEnd;
    }

    /**
     * Must run before any notification can appear: until manager is set, notify drops every
     * update.
     */
    public void start() {
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
        task.addTag(TAG_NAME, taskName);
        // Clears the end mark so a task object that is started again can show progress.
        task.removeTag(TAG_ENDED);
        synchronized (shown) {
            shown.remove(task.getId()); // a restarted task keeps its id
        }
        showProgress(task, 0, 0);
    }

    @Override
    public void retry(DownloadTask task, ResumeFailedCause cause) {
        showProgress(task, 0, 0);
    }

    @Override
    public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
        showProgress(task, currentOffset, totalLength);
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, long totalLength) {
        showProgress(task, currentOffset, totalLength);
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
        boolean done = cause == EndCause.COMPLETED;
        String text = done ? "下载完成" : (cause == EndCause.CANCELED ? "已取消" : "下载失败");
        notify(task, builder(task, done ? android.R.drawable.stat_sys_download_done
                : android.R.drawable.stat_notify_error).setContentText(text).setAutoCancel(true), ENDED);
        // Read once, because release() may null the field from another thread between the check
        // and the post.
        Runnable end = onTaskEnd;
        // Only a completed download runs the callback; cancel and failure just leave their
        // notification.
        if (done && end != null) {
            new Handler(Looper.getMainLooper()).post(end);
        }
    }

    private void showProgress(DownloadTask task, long offset, long total) {
        // Long arithmetic before the cast, e.g. 512 of 2048 bytes gives 25; an unknown total gives
        // -1 and an indeterminate bar.
        int percent = total > 0 ? (int) (offset * 100 / total) : -1;
        synchronized (shown) {
            Integer last = shown.get(task.getId());
            if (last != null && last == percent) {
                return; // unchanged: skip, the system drops too frequent updates
            }
        }
        // "取消" broadcasts the action MainActivity's receiver listens to
        Intent cancel = new Intent("cancelOkdownload").setPackage(activity.getPackageName());
        // The task id as request code gives each task its own PendingIntent rather than one shared
        // and overwritten by FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getBroadcast(activity, task.getId(), cancel,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = builder(task, android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(percent, 0), percent < 0)
                .addAction(0, "取消", pi);
        if (percent >= 0) {
            b.setContentText(percent + "%");
        }
        notify(task, b, percent);
    }

    private NotificationCompat.Builder builder(DownloadTask task, int icon) {
        // The name stored at taskStart; a task that never went through it falls back to the
        // current taskName.
        Object name = task.getTag(TAG_NAME);
        return new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(name != null ? name.toString() : taskName);
    }

    private void notify(DownloadTask task, NotificationCompat.Builder b, int percent) {
        // Read once, because release() can null the field while a callback thread is here.
        NotificationManager nm = manager;
        if (nm == null) {
            return;
        }
        // progress may still come from OkDownload's threads after taskEnd: it must not replace the end.
        // The mark is on the task object: the end of a duplicate with the same id (SAME_TASK_BUSY) stops nothing.
        synchronized (shown) {
            if (percent == ENDED) {
                task.addTag(TAG_ENDED, Boolean.TRUE);
            } else if (task.getTag(TAG_ENDED) != null) {
                return;
            }
            // Ended entries stay in the map, so release() still cancels their notifications.
            shown.put(task.getId(), percent);
            nm.notify(task.getId(), b.build());
        }
    }

    public void cancelNotification(int taskId) {
        synchronized (shown) {
            shown.remove(taskId);
        }
        if (manager != null) {
            manager.cancel(taskId);
        }
    }

    /**
     * Cancels every tracked notification, ended ones included. Afterwards all updates are dropped
     * until start() runs again.
     */
    public void release() {
        synchronized (shown) {
            if (manager != null) {
                for (Integer id : shown.keySet()) {
                    manager.cancel(id);
                }
            }
            shown.clear();
        }
        onTaskEnd = null;
        manager = null;
    }
}
