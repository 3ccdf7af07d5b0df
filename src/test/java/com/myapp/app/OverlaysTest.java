/*
 * Drives the start-up overlays of MainActivity under Robolectric: the splash ad, the guide pages
 * and the privacy dialog. Each test starts the activity through AppRule with a change to the
 * config JSON that switches one overlay on. It then clicks the overlay's views and advances the
 * main looper to check visibility, text, and the activities or URLs that follow. The guide and
 * privacy tests start the activity a second time to show that a finished guide or an agreed dialog
 * stays hidden.
 */
package com.myapp.app;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dcloud.ONHJPVKBG.R;
import com.myapp.wrap.config.AppConfig;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    /**
     * JUnit makes a fresh instance of the class for each test, so each test gets its own rule.
     */
    private final AppRule app = new AppRule();

    /**
     * Every click in these tests is followed by AppRule.idle, so the assertions see the state
     * after that step.
     */
    private static void click(View v) {
        v.performClick();
        AppRule.idle();
    }

    /**
     * Switches the advertising block on with a fixed URL; both splash-ad tests assert against this
     * same URL.
     */
    private static final AppRule.Change AD = c -> c.getJSONObject("advertising").put("open", "1").put("url", "https://m.example.com/ad");

    @Test
    public void splashAdCountsDownThenCloses() throws Exception {
        // With the ad on, the countdown label starts at 3 and reads 2 after one second of looper
        // time. The ad view is gone after two more seconds, three in all.
        MainActivity a = app.start(AD);
        assertEquals(View.VISIBLE, a.mADView.getVisibility());
        assertTrue(((ImageView) a.findViewById(R.id.img_ad)).getDrawable() instanceof BitmapDrawable);
        assertEquals("跳过 3", a.mTimerAD.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳过 2", a.mTimerAD.getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.mADView.getVisibility());
        // On a second start with the same change, clicking the countdown label hides the ad
        // without waiting for the timer to run out.
        MainActivity b = app.start(AD);
        click(b.mTimerAD);
        assertEquals(View.GONE, b.mADView.getVisibility());
    }

    @Test
    public void splashAdClickOpensItsPage() throws Exception {
        MainActivity a = app.start(AD);
        // The action is set on the loaded config after start, so it applies to the next click:
        // with 7 the click starts an ACTION_VIEW intent for the ad URL.
        AppConfig.Instance.advertising.action = "7";
        click(a.findViewById(R.id.btn_ad));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://m.example.com/ad", i.getDataString());
        // With action 6 the same click loads the URL in the activity's own WebView instead, and
        // the ad overlay is hidden.
        AppConfig.Instance.advertising.action = "6";
        click(a.findViewById(R.id.btn_ad));
        assertEquals("https://m.example.com/ad", shadowOf(a.webController.systemView).getLastLoadedUrl());
        assertEquals(View.GONE, a.mADView.getVisibility());
    }

    @Test
    public void guideShowsItsPagesOnce() throws Exception {
        // the shipped images: the assets' source/image/img_guide_1 and _2
        AppRule.Change guide = c -> c.getJSONObject("guide").put("open", "1");
        // Two pages give two pages in the pager and two dots, and the start button stays hidden
        // until the last page.
        MainActivity a = app.start(guide);
        assertEquals(View.VISIBLE, a.mGuideView.getVisibility());
        assertEquals(2, a.guideVp.getAdapter().getCount());
        assertEquals(2, a.llGuidePoint.getChildCount());
        assertEquals(View.GONE, a.guideIbStart.getVisibility());
        // Next moves to page 1, the last page, where the start button appears; previous goes back
        // to page 0.
        click(a.guideNext);
        assertEquals(1, a.guideVp.getCurrentItem());
        assertEquals(View.VISIBLE, a.guideIbStart.getVisibility());
        click(a.guidePre);
        assertEquals(0, a.guideVp.getCurrentItem());
        click(a.guideNext);
        click(a.guideIbStart);
        assertEquals(View.GONE, a.mGuideView.getVisibility());
        // A second start with the guide still switched on shows no guide, so finishing it is
        // remembered across starts.
        assertEquals(View.GONE, app.start(guide).mGuideView.getVisibility());
    }

    @Test
    public void guideShowsWithoutAColour() throws Exception {
        // An empty colour must not stop the guide: it still shows with both dots.
        MainActivity a = app.start(c -> c.getJSONObject("guide").put("open", "1").put("color", ""));
        assertEquals(View.VISIBLE, a.mGuideView.getVisibility());
        assertEquals(2, a.llGuidePoint.getChildCount());
    }

    @Test
    public void privacyDialogIsAgreedOnce() throws Exception {
        AppRule.Change on = c -> c.getJSONObject("agreement").put("open", "1");
        MainActivity a = app.start(on);
        assertEquals(View.VISIBLE, a.mPrivacyView.getVisibility());
        assertEquals("Privacy policy", a.mPrivacyTitle.getText().toString());
        assertEquals(AppConfig.Instance.agreement.content, a.mPrivacyContent.getText().toString());
        // The two link views open the agreement URL and then the privacy URL in outside
        // activities, checked in that order.
        click(a.mPrivacyURL1);
        assertEquals("https://m.example.com/agreement", shadowOf(a).getNextStartedActivity().getDataString());
        click(a.mPrivacyURL2);
        assertEquals("https://m.example.com/privacy", shadowOf(a).getNextStartedActivity().getDataString());
        click(a.mPrivacyAgree);
        assertEquals(View.GONE, a.mPrivacyView.getVisibility());
        // After agreeing, a new start with the same change keeps the dialog hidden, while type 2
        // shows it again despite the earlier agreement.
        assertEquals(View.GONE, app.start(on).mPrivacyView.getVisibility());
        assertEquals(View.VISIBLE, app.start(c -> c.getJSONObject("agreement").put("open", "1").put("type", "2")).mPrivacyView.getVisibility());
    }
}
