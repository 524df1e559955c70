package com.jalnezo.karaokemaker2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
