/*
 * Relaunches an app after a delay. The start intent gives the package and the delay, a main-thread
 * handler waits, and then the package's launcher intent is started and the service stops itself.
 */
package com.myapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Starts the app named by "packageName" again after "delayed" ms (the caller kills its own process).
public class KillSelfService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no package or delay to use, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final String packageName = intent.getStringExtra("packageName");
        // A missing delay means 0, so the relaunch runs as soon as the main thread is free.
        long delayed = intent.getLongExtra("delayed", 0L);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launch = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    // A service has no activity task of its own, so starting an activity from it
                    // needs NEW_TASK.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
                stopSelf();
            }
        }, delayed);
        // If the process dies before the delay runs out, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
