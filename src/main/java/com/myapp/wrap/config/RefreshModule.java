package com.myapp.wrap.config;

// Pull to refresh.
public class RefreshModule {
    public String open;
}
