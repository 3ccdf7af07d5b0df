package com.myapp.app;

import android.view.View;
import android.widget.TextView;

import com.dcloud.ONHJPVKBG.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final AppRule app = new AppRule();

    @Test
    public void shippedConfigDrivesTheScreen() {
        MainActivity a = app.start();
        assertEquals("Home", ((TextView) a.findViewById(R.id.app_title)).getText().toString());
        String[] labels = {"Home", "Back", "Refresh", "More"};
        int[] btns = {R.id.bottom_nav_btn1, R.id.bottom_nav_btn2, R.id.bottom_nav_btn3, R.id.bottom_nav_btn4};
        int[] txts = {R.id.bottom_nav_txt1, R.id.bottom_nav_txt2, R.id.bottom_nav_txt3, R.id.bottom_nav_txt4};
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, a.findViewById(btns[i]).getVisibility());
            assertEquals(labels[i], ((TextView) a.findViewById(txts[i])).getText().toString());
        }
        assertEquals(View.GONE, a.findViewById(R.id.bottom_nav_btn5).getVisibility());
        assertEquals(3, a.mNavList.getAdapter().getItemCount());
    }

    @Test
    public void filesConfigWinsAndLeftOutModuleHides() throws Exception {
        MainActivity a = app.start(c -> {
            c.getJSONObject("header").put("title", "Other");
            c.remove("footer");
        });
        assertEquals("Other", ((TextView) a.findViewById(R.id.app_title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.nav_view).getVisibility());
    }
}
