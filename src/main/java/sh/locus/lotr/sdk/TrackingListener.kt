/*
 * Receives tracking callbacks for each new fix, for location errors and for fixes once they are
 * uploaded.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.sdk.exception.LotrSdkError

interface TrackingListener {
    fun onLocationUpdated(location: LocusLocation)
    fun onLocationError(lotrSdkError: LotrSdkError)
    fun onLocationUploaded(location: LocusLocation)
}
