/*
 * Carries a RegionNoticeManager and the main-screen listener together to the code that runs once
 * cloud loading ends.
 */
package com.ly.proxy;

public final class CloudLoadCallback implements CloudService.LoadListener {
    public final RegionNoticeManager manager;

    public final RegionNoticeManager.RegionListener listener;

    public CloudLoadCallback(RegionNoticeManager manager, MainRegionListener listener) {
        this.manager = manager;
        this.listener = listener;
    }
}
