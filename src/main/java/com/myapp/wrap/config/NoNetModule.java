package com.myapp.wrap.config;

// No-network page.
public class NoNetModule {
    public String open;
}
