/*
 * Receives the result of initialize, either onAuthenticated or onError with a LotrSdkError.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.sdk.exception.LotrSdkError

interface LotrSdkReadyCallback {
    fun onAuthenticated()
    fun onError(error: LotrSdkError)
}
