package com.ly.proxy;

/** Build constants; VERSION_NAME matches android:versionName in AndroidManifest.xml. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.laoyu.proxy";
    public static final String VERSION_NAME = "1.0.0";
}
