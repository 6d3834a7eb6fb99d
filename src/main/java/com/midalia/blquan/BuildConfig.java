package com.midalia.blquan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
