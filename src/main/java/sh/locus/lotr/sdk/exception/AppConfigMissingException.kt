/*
 * Unchecked exception with a fixed message, raised when the client app configuration is absent.
 */
package sh.locus.lotr.sdk.exception

class AppConfigMissingException
    : RuntimeException("Client app config not found")
