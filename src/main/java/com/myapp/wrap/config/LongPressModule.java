/*
 * One string per menu option, filled from the config's "longPress" object; non-string JSON values
 * such as true arrive as "true".
 */
package com.myapp.wrap.config;

// Long-press menu options.
public class LongPressModule {
    public String open;
    public String downloadImg;
    public String qrcode;
    public String qecodeOpenWeb;
    public String copyImgUrl;
    public String wxShareImg;
    public String shareImg;
    public String copyText;
    public String copyUrl;
    public String openWeb;
}
