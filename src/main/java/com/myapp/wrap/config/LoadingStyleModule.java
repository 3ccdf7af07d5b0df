/*
 * Filled from the config's "loadStyle" object; keys that are missing or null leave fields null.
 */
package com.myapp.wrap.config;

// Page loading indicator.
public class LoadingStyleModule {
    public String open;
    public String type;
    public String color;
}
