package com.rennotia.gameplus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
