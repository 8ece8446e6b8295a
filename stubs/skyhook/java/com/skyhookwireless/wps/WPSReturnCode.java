// Stand-in for the Skyhook SDK class WPSReturnCode, which is not served by any registry;
// written from the project's calls.
package com.skyhookwireless.wps;

public enum WPSReturnCode {
    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
    WPS_ERROR_LOCATION_SETTING_DISABLED
}
