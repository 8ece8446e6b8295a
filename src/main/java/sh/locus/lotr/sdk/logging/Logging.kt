package sh.locus.lotr.sdk.logging

import android.util.Log

/**
 * SDK log output through android.util.Log under one tag. logger is this object, for callers that
 * log through it.
 */
object Logging {
    const val tag = "LotrSdk"
    val logger = this

    fun log(message: String, eventType: LotrSdkEventType = LotrSdkEventType.INFO) {
        when (eventType) {
            LotrSdkEventType.INFO -> Log.i(tag, message)
            LotrSdkEventType.WARNING -> Log.w(tag, message)
            LotrSdkEventType.ERROR -> Log.e(tag, message)
        }
    }

    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun log(tag: String, throwable: Throwable) {
        Log.w(tag, throwable)
    }

    fun log(throwable: Throwable, message: String) {
        Log.w(tag, message, throwable)
    }

    fun error(throwable: Throwable, message: String) {
        Log.e(tag, message, throwable)
    }
}
