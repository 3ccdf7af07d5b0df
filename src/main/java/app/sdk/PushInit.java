/*
 * Keeps the main activity in a static field, then turns on JPush debug logging and starts JPush
 * with that activity as context.
 */
package app.sdk;

import cn.jpush.android.api.JPushInterface;

import com.myapp.app.MainActivity;

public class PushInit {
    public static MainActivity activity;
    public static void initPush(MainActivity mainActivity){
        activity = mainActivity;
        JPushInterface.setDebugMode(true);
        JPushInterface.init(activity);
    }
}
