package com.myapp.wrap.config;

// Tencent X5 web view instead of the system one.
public class X5Module {
    public String open;
}
