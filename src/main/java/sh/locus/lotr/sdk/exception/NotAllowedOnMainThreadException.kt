/*
 * IllegalStateException for a method that must run off the main thread but was called on it.
 */
package sh.locus.lotr.sdk.exception

class NotAllowedOnMainThreadException
    : IllegalStateException("This method should not be called on the main thread")
