package com.myapp.wrap.config;

// Allows launching WeChat mini programs.
public class LaunchMiniProgramModule {
    public String open;
}
