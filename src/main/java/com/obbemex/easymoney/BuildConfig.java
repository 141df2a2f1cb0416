package com.obbemex.easymoney;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
