package com.myapp.wrap.config;

// Guide pages shown on first start.
public class GuideModule {
    public String open;
    public String color;
}
