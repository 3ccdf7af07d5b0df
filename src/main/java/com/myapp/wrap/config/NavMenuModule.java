/*
 * Filled from the config's "drawer" object; its list array becomes ButtonItems, and absent keys
 * stay null.
 */
package com.myapp.wrap.config;

import java.util.List;

// Side drawer menu.
public class NavMenuModule {
    public String open;
    public String showIcon;
    public String backgroundColor;
    public String color;
    public String lineColor;
    public List<ButtonItem> list;
}
