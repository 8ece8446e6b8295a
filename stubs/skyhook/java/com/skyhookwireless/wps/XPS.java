// Stand-in for the Skyhook SDK class XPS, which is not served by any registry;
// written from the project's calls. It reports the location the device's LocationManager knows.
package com.skyhookwireless.wps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Runs getPeriodicLocation on a daemon thread that reports the newest last-known location from the
 * device's enabled LocationManager providers, and calls done() when that thread ends. The key, the
 * tiling settings, authentication, lookup and flag are stored or ignored and never used. abort(),
 * or a later call that replaces worker, stops an earlier thread at its next isRunning check.
 */
public class XPS {
    private final Context context;
    private String key;
    private String tilingDirPath;
    private long tilingMaxDataSizePerSession;
    private long tilingMaxDataSizeTotal;
    private Object tilingListener;

    private volatile boolean aborted;
    private Thread worker;

    public XPS(Context context) {
        this.context = context;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTiling(String dirPath, long maxDataSizePerSession, long maxDataSizeTotal, Object listener) {
        this.tilingDirPath = dirPath;
        this.tilingMaxDataSizePerSession = maxDataSizePerSession;
        this.tilingMaxDataSizeTotal = maxDataSizeTotal;
        this.tilingListener = listener;
    }

    /**
     * Reports at once and then every periodMillis until the callback returns WPS_STOP,
     * abort() is called, or (when iterations > 0) that many reports were made; then calls done().
     */
    public synchronized void getPeriodicLocation(Object authentication, WPSStreetAddressLookup lookup,
            boolean flag, long periodMillis, int iterations, WPSPeriodicLocationCallback callback) {
        aborted = false;
        Thread thread = new Thread(() -> run(periodMillis, iterations, callback), "XPS-periodic-location");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    public synchronized void abort() {
        aborted = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void run(long periodMillis, int iterations, WPSPeriodicLocationCallback callback) {
        Thread self = Thread.currentThread();
        int reports = 0;
        try {
            while (isRunning(self)) {
                if (report(callback) == WPSContinuation.WPS_STOP) {
                    break;
                }
                reports++;
                if (iterations > 0 && reports >= iterations) {
                    break;
                }
                Thread.sleep(Math.max(0L, periodMillis));
            }
        } catch (InterruptedException | SecurityException e) {
            // Interrupted by abort(), or location permission missing: end the loop.
        } finally {
            callback.done();
        }
    }

    private boolean isRunning(Thread self) {
        synchronized (this) {
            return !aborted && worker == self && !self.isInterrupted();
        }
    }

    private WPSContinuation report(WPSPeriodicLocationCallback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
        }
        if (!manager.isLocationEnabled()) {
            return callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED);
        }
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location candidate = manager.getLastKnownLocation(provider);
            if (candidate != null && (newest == null || candidate.getTime() > newest.getTime())) {
                newest = candidate;
            }
        }
        if (newest == null) {
            return callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
        }
        return callback.handleWPSPeriodicLocation(new WPSLocation(newest));
    }
}
