package com.allanor.timerplus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
