package com.dalnovan.trafficalert;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
