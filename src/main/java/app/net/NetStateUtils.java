/*
 * Turns the connectivity service's view of the active network into one of four int codes. A
 * missing service, no active network and a network that is not yet connected all give -1. Only a
 * connected network is sorted by type.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStateUtils {
    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_OTHER = 2;

    // The active network's type: -1 none, 0 mobile, 1 wifi, 2 other.
    public static int getNetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NETWORK_NONE;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting or has dropped also yields -1, so a caller
        // sees a network only once it can carry traffic.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            // Ethernet, VPN, Bluetooth and any other type all fall together into 2.
            default:
                return NETWORK_OTHER;
        }
    }
}
