package com.myapp.wrap.config;

// Hides the system navigation bar.
public class HideBottomModule {
    public String open;
}
