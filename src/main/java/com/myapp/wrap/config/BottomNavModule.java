/*
 * Filled from the config's "footer" object; list holds one ButtonItem per array element, and
 * missing keys leave fields null.
 */
package com.myapp.wrap.config;

import java.util.List;

// Bottom navigation bar.
public class BottomNavModule {
    public String open;
    public String showType;
    public String color;
    public String selectedColor;
    public String backgroundColor;
    public List<ButtonItem> list;
}
