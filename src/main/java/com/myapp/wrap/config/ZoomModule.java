package com.myapp.wrap.config;

// Page zoom.
public class ZoomModule {
    public String open;
}
