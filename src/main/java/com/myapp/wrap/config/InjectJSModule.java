package com.myapp.wrap.config;

// Script injected into loaded pages.
public class InjectJSModule {
    public String open;
    public String quoteJs;
    public String bufanJSURL;
    public String type;
    public String content;
    public String url;
}
