/*
 * Reacts to one connectivity broadcast and two wifi broadcasts. It reads the current state through
 * NetStateUtils and forwards the code, -1 to 2, to the static listener on MainActivity.
 */
package com.myapp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import app.net.NetStateUtils;

import com.myapp.app.MainActivity;

// Tells MainActivity.netChangeListener the network state whenever connectivity or wifi changes.
public class NetBroadcastReceiver extends BroadcastReceiver {

    public interface NetChangeListener {
        void onNetChange(int netState);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored. A single change can raise more than one of these
        // broadcasts, so the listener may receive the same code several times in a row.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            int netState = NetStateUtils.getNetState(context);
            // The listener is a static field that may be unset, so it is checked before use.
            if (MainActivity.netChangeListener != null) {
                MainActivity.netChangeListener.onNetChange(netState);
            }
        }
    }
}
