/*
 * Strings read from the config's "exit" object by same-named key; absent keys stay null.
 */
package com.myapp.wrap.config;

// Back key behaviour.
public class BackBtnModule {
    public String open;
    public String back;
    public String type;
    public String exitConfirm;
    public String stat;
    public String clearCookie;
}
