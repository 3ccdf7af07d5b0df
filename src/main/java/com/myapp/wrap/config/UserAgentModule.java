package com.myapp.wrap.config;

// User agent appended or replaced.
public class UserAgentModule {
    public String open;
    public String type;
    public String content;
}
