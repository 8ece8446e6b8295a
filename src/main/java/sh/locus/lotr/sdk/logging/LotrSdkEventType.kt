package sh.locus.lotr.sdk.logging

/**
 * Severity of a logged SDK event; picks the android.util.Log level.
 */
enum class LotrSdkEventType {
    INFO,
    WARNING,
    ERROR
}
