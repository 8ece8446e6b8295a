/*
 * Receives the outcome of logout as onSuccess or onFailure, with no details.
 */
package sh.locus.lotr.sdk

interface LogoutStatusListener {
    fun onSuccess()
    fun onFailure()
}
