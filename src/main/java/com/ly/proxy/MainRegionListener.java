/*
 * Gives the code that finishes cloud loading access to the main activity.
 */
package com.ly.proxy;

public final class MainRegionListener implements RegionNoticeManager.RegionListener {
    public final MainActivity activity;

    public MainRegionListener(MainActivity activity) {
        this.activity = activity;
    }
}
