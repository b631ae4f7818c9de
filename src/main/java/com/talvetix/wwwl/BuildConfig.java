package com.talvetix.wwwl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
