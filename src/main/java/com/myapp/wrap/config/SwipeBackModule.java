package com.myapp.wrap.config;

// Swipe gesture to go back.
public class SwipeBackModule {
    public String open;
}
