package com.welvotec.mediastation.android.mediastation;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
