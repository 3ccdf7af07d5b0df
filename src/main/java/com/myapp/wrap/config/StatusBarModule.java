/*
 * Filled from the config's "statusBar" object; each field stays null when its key is absent.
 */
package com.myapp.wrap.config;

// Status bar style.
public class StatusBarModule {
    public String open;
    public String type;
    public String barStyle;
    public String backgroundColor;
}
