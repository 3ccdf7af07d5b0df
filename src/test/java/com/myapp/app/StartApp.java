package com.myapp.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.myapp.utils.JwtUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (run by scripts/start.sh, not by the test run):
 * creates MainActivity through its lifecycle with the shipped config, lets the main looper run
 * and prints what is on screen, every dialog shown, the files under files/ and version.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Runs the full lifecycle with no config change, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // the expiry check answers after about 3 s
        for (int i = 0; i < 50; i++) {
            // Each pass advances the looper clock and real time by 100 ms, 5 s in all, past the
            // roughly 3 s expiry check.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog shown:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        Path files = activity.getFilesDir().toPath();
        Files.walk(files).filter(Files::isRegularFile).forEach(p -> System.out.println("files/" + files.relativize(p)));
        // Throws if version.txt was not written during start.
        System.out.println("version.txt: " + JwtUtils.mainDecode(new String(Files.readAllBytes(files.resolve("version.txt")), "UTF-8")));
    }

    private static void print(View view, String indent) {
        // Hidden views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Only ids above 0x7f000000 have entries in the app's own resources. Ids made at runtime
        // have no entry name, and looking one up would throw.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            line += " url=" + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
