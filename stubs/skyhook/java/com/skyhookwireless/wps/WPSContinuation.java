// Stand-in for the Skyhook SDK class WPSContinuation, which is not served by any registry;
// written from the project's calls.
package com.skyhookwireless.wps;

public enum WPSContinuation {
    WPS_CONTINUE,
    WPS_STOP
}
