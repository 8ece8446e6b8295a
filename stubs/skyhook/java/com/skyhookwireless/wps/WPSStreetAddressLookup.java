// Stand-in for the Skyhook SDK class WPSStreetAddressLookup, which is not served by any registry;
// written from the project's calls.
package com.skyhookwireless.wps;

public enum WPSStreetAddressLookup {
    WPS_NO_STREET_ADDRESS_LOOKUP
}
