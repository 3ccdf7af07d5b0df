/*
 * Keeps the main activity in a static field, enables Umeng logging, and initializes Umeng for the
 * phone device type.
 */
package app.sdk;

import com.myapp.app.MainActivity;
import com.umeng.commonsdk.UMConfigure;

public class UmengInit {
    public static MainActivity activity;
    public static void initUmeng(MainActivity mainActivity){
        activity = mainActivity;
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(activity, UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
