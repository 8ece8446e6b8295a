/*
 * Plain error value, not a Throwable, that pairs a message with a Code and an optional cause.
 */
package sh.locus.lotr.sdk.exception

class LotrSdkError(
        val message: String,
        val code: Code,
        val throwable: Throwable? = null
) {

    /**
     * Takes the message from the throwable, using an empty string when it has none.
     */
    constructor(throwable: Throwable, code: Code) : this(throwable.message ?: "", code, throwable)

    enum class Code {
        BAD_AUTH,
        SERVER_ERROR,
        ACTIVITY_RECOGNITION_FAILURE,
        RESOLVABLE_API_EXCEPTION,
        FUSED_LOCATION_SETTING_ERROR,
        MISSING_PERMISSIONS,
        FUSED_LOCATION_NOT_AVAILABLE,
        SKYHOOK_LOCATION_NOT_AVAILABLE,
        SYNC_ERROR
    }
}
