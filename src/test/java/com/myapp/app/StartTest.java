/*
 * Checks that a plain start, with no config change, loads the configured home URL in the system
 * WebView.
 */
package com.myapp.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppRule app = new AppRule();

    @Test
    public void startLoadsTheConfiguredPage() {
        MainActivity activity = app.start();
        assertEquals("https://m.example.com/", shadowOf(activity.webController.systemView).getLastLoadedUrl());
    }
}
