/*
 * Ad settings as plain strings, filled from the config's "advertising" object by same-named key.
 */
package com.myapp.wrap.config;

// Start-up advertising page.
public class ADModule {
    public String open;
    public String time;
    public String action;
    public String url;
}
