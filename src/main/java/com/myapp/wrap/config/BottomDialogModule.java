/*
 * Filled from the config's "bottomBar" object; each list element becomes a ButtonItem.
 */
package com.myapp.wrap.config;

import java.util.List;

// Bottom grid dialog.
public class BottomDialogModule {
    public String open;
    public String backgroundColor;
    public String color;
    public List<ButtonItem> list;
}
