package com.raltatro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
