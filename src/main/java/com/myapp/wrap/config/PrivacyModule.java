/*
 * Dialog text, links and button labels as strings, filled from the config's "agreement" object by
 * same-named key.
 */
package com.myapp.wrap.config;

// Privacy agreement dialog.
public class PrivacyModule {
    public String open;
    public String type;
    public String title;
    public String content;
    public String leftText;
    public String leftLink;
    public String rightText;
    public String rightLink;
    public String cancleBtn;
    public String confirmBtn;
}
