/*
 * Capability checks are gated by the public enabled flag, which starts false and which init leaves
 * unchanged. isSupported and isAvailable return false either way.
 */
package app.sdk;

import com.myapp.app.MainActivity;

public class SdkFlags {
    public static boolean enabled = false;

    public static void init(MainActivity activity) {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isSupported(String product) {
        if (!isEnabled()) {
        }
        return false;
    }

    /**
     * Returns 0 while disabled and 1 otherwise, and never reads products.
     */
    public static int getStatusCode(String[] products) {
        if (!isEnabled()) {
            return 0;
        }
        return 1;
    }

    public static boolean isAvailable(String api) {
        if (!isEnabled()) {
        }
        return false;
    }
}
