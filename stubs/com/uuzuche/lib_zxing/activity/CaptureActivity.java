// Stand-in for the zxing-library scanner activity (com.uuzuche.lib_zxing, not served by any
// registry): the camera scanner is a device and is not rebuilt. It answers at once as the real
// one does: extras result_type (1 success, 2 failure) and result_string. A text given in the
// launching intent's extra "result_string" is answered as scanned; without one it fails.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String scanned = getIntent().getStringExtra(RESULT_STRING);
        Bundle bundle = new Bundle();
        if (scanned != null) {
            bundle.putInt(RESULT_TYPE, RESULT_SUCCESS);
            bundle.putString(RESULT_STRING, scanned);
        } else {
            bundle.putInt(RESULT_TYPE, RESULT_FAILED);
            bundle.putString(RESULT_STRING, "");
        }
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
