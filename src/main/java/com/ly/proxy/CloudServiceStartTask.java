/*
 * Runs on a worker thread. It loads the rules into a CloudService, then moves to that service's
 * main handler to finish. There it copies appVersion and responseJson into the RegionNoticeManager
 * under its lock and runs the region check. It then starts a periodic CloudUpdateTask on a new
 * scheduler kept in the manager. Unless the activity is already marked region-restricted, it flags
 * the cloud config as ready and refreshes the UI. The region check comes before that branch, so
 * any restriction it sets is already in place when the branch reads it.
 */
package com.ly.proxy;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

    public final class CloudServiceStartTask implements Runnable {
        public final CloudService service;
        public final String rules;
        public final CloudService.LoadListener listener;
        public final Context context;

        public CloudServiceStartTask(CloudService service, Context context, String rules, CloudLoadCallback cb) {
            this.service = service;
            this.context = context;
            this.rules = rules;
            this.listener = cb;
        }

        @Override
        public final void run() {
            // load finishes before the post, so the main-thread block reads the values it
            // produced.
            this.service.load(this.context, this.rules, true);
            this.service.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    CloudService.LoadListener loadListener = CloudServiceStartTask.this.listener;
                    if (loadListener != null) {
                        // The cast holds because the constructor only accepts a CloudLoadCallback.
                        CloudLoadCallback cb = (CloudLoadCallback) loadListener;
                        synchronized (cb.manager.lock) {
                            cb.manager.appVersion = cb.manager.cloudService.appVersion;
                            cb.manager.responseJson = cb.manager.cloudService.responseJson;
                        }
                        cb.manager.checkRegionRestriction();
                        // Fixed delay: the first refresh runs after 30 minutes, and each later one
                        // runs 30 minutes after the previous one ends.
                        RegionNoticeManager manager = cb.manager;
                        (manager.scheduler = Executors.newScheduledThreadPool(1))
                                .scheduleWithFixedDelay(new androidx.activity.CloudUpdateTask(9, manager), 30L, 30L, TimeUnit.MINUTES);
                        RegionNoticeManager.RegionListener listener = cb.listener;
                        if (listener != null) {
                            MainRegionListener mb = (MainRegionListener) listener;
                            // A restricted activity keeps cloudConfigReady unset and gets no
                            // config or UI refresh from here.
                            if (!mb.activity.regionRestricted) {
                                mb.activity.cloudConfigReady = true;
                                mb.activity.applyCloudConfig();
                                mb.activity.refreshUi();
                            }
                        }
                    }
                }
            });
        }
    }
