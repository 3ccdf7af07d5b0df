package com.myapp.wrap.config;

// A configured button; open "0" hides it.
public class ButtonItem {
    public String label;
    public String icon;
    public String action;
    public String url;
    public String open;
}
