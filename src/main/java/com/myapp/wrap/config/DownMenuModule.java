/*
 * Filled from the config's "dropdownBar" object; each element of its list array becomes a
 * ButtonItem.
 */
package com.myapp.wrap.config;

import java.util.List;

// Drop-down menu.
public class DownMenuModule {
    public String open;
    public String backgroundColor;
    public String color;
    public String lineColor;
    public List<ButtonItem> list;
}
