// Stand-in for the Skyhook SDK class WPSPeriodicLocationCallback, which is not served by any
// registry; written from the project's calls.
package com.skyhookwireless.wps;

public interface WPSPeriodicLocationCallback {
    void done();

    WPSContinuation handleError(WPSReturnCode error);

    WPSContinuation handleWPSPeriodicLocation(WPSLocation location);
}
