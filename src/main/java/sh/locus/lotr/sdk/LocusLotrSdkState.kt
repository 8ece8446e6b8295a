/*
 * Lists the three states that LotrSdkManager reports through getState.
 */
package sh.locus.lotr.sdk

enum class LocusLotrSdkState{
    NOT_INITIALIZED,
    AUTHENTICATED,
    TRACKING
}
