package com.myapp.wrap.config;

import java.util.List;

// Title bar with up to two buttons on each side.
public class AppBarModule {
    public String open;
    public String title;
    public String backgroundColor;
    public String color;
    public List<ButtonItem> left;
    public List<ButtonItem> right;
}
