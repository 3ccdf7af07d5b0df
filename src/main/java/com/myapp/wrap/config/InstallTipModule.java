package com.myapp.wrap.config;

// Installs downloaded APKs when done.
public class InstallTipModule {
    public String open;
}
