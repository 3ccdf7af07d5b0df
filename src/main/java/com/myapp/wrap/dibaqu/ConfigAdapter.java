package com.myapp.wrap.dibaqu;

// The "dibaqu" object of the app config; AppConfig.init fills it.
public class ConfigAdapter {
    public static ConfigAdapter dibaqu;

    // address of the app expiry check
    public String secureUrl;
}
