package sh.locus.lotr.sdk.location

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * When the switch to the Google provider happened, in epoch ms; 0 when no fallback is pending.
 */
class LocationProviderFallbackData(@JsonProperty("timestamp") val timestamp: Long)
