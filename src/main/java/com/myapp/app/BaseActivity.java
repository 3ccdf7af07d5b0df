package com.myapp.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.myapp.wrap.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Loads the app config before the activity is created, gives a fresh install the shipped
// version.txt the hot update reads, and manages the system bars.
public class BaseActivity extends AppCompatActivity {

    /**
     * The same mask is set and cleared, so clearTranslucentStatusBar removes exactly what
     * setTranslucentStatusBar added.
     */
    private static final int TRANSLUCENT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the config is already loaded for anything that restoring
        // the activity triggers.
        AppConfig.init(this);
        File version = new File(getFilesDir(), "version.txt");
        // Copied only when absent, so a version written later by the hot update is never replaced
        // by the shipped one.
        if (!version.exists()) {
            try (InputStream in = getAssets().open("version.txt"); OutputStream out = new FileOutputStream(version)) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                Log.e("BaseActivity", "cannot copy version.txt", e);
                // A partly written file is removed, so the next launch copies again instead of
                // reading a truncated version.
                version.delete();
            }
        }
        super.onCreate(savedInstanceState);
    }

    // Content resizes above the keyboard; the window draws the system bar backgrounds.
    public void initWindow() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    // Hides the navigation bar until the user swipes it back.
    public void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Transparent status bar with the content laid out beneath it.
    public void setTranslucentStatusBar() {
        Window window = getWindow();
        // The status bar color has no effect while FLAG_TRANSLUCENT_STATUS is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | TRANSLUCENT_FLAGS);
    }

    // Undoes setTranslucentStatusBar: content starts below the status bar again.
    public void clearTranslucentStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = window.getDecorView();
        // The status bar color stays transparent; only the layout flags are removed.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~TRANSLUCENT_FLAGS);
    }
}
