/*
 * Unchecked exception with a fixed message, for absent network parameters.
 */
package sh.locus.lotr.sdk.exception

class NetworkAuthDataMissingException
    : RuntimeException("Network params not found")
