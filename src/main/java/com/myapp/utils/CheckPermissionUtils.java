package com.myapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// Each check returns the permissions not granted yet (empty when all are granted).
public class CheckPermissionUtils {

    public static String[] checkPermissionScan(Context context) {
        return missing(context, Manifest.permission.CAMERA);
    }

    // The app writes shared storage by path (legacy storage, target SDK 29): it needs both on every version.
    public static String[] checkPermissionDownload(Context context) {
        return missing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static String[] checkPermissionVideo(Context context) {
        return missing(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Keeps the order of the arguments. The result can go straight into a permission request, and
     * an empty array means nothing is missing.
     */
    private static String[] missing(Context context, String... permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list.toArray(new String[0]);
    }
}
