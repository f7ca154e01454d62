/*
 * Loads cloud rules at startup, then stores the current default uncaught-exception handler in
 * previousHandler and installs a CrashLogHandler in its place.
 */
package com.ly.proxy;

import android.app.Application;

import app.control.CloudRuleLoader;
import app.control.CrashLogHandler;

// 应用初始化类，安装全局崩溃捕获。
public class MyApplication extends Application {
    public Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public final void onCreate() {
        super.onCreate();
        CloudRuleLoader.loadCloudRules(this);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this));
    }
}
