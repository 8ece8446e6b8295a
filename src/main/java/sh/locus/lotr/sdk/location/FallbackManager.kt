/*
 * Stores which location provider is active and when the SDK fell back to Google. useGoogleProvider
 * records the time of the switch. checkSkyhookFallback runs after Google fixes and, once that time
 * is over an hour old, restores Skyhook and resets the time to zero. Every switch rewrites the
 * stored config and publishes the new provider.
 */
package sh.locus.lotr.sdk.location

import javax.inject.Inject
import javax.inject.Singleton
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.SdkStorage

@Singleton
class FallbackManager @Inject constructor(
    private val preferencesManager: SdkStorage,
    private val publishers: Publishers
) {

    private fun switchProvider(config: ClientAppConfig?, provider: LocationProvider) {
        if (config == null ) {
            throw RuntimeException("Can't switch location provider without config")
        }

        config.locationSetting.apply { setProvider(provider) }

        preferencesManager.setClientAppConfig(config)

        publishers.providers
            .onNext(provider)
    }

    fun useGoogleProvider() {
        switchProvider(preferencesManager.getClientAppConfig(), LocationProvider.GOOGLE)
        preferencesManager.setFallbackData(LocationProviderFallbackData(System.currentTimeMillis()))
    }

    fun checkSkyhookFallback() {
        val config = preferencesManager.getClientAppConfig()

        // nothing to switch back to when skyhook isn't configured
        if (config?.locationSetting?.skyhookKey.isNullOrEmpty()) return

        val fallbackData = preferencesManager.getFallbackData()
        if (fallbackData == null || fallbackData.timestamp == 0L) {
            // no fallback to switch back
            return
        }

        val interval = System.currentTimeMillis() - fallbackData.timestamp
        // The SDK stays on Google for an hour: at 3,600,000 ms it stays and at 3,600,001 ms it
        // switches back. A negative interval, from a clock set back, also switches back.
        if (interval in 0L..3600000L) {
            return
        }

        switchProvider(config, LocationProvider.SKYHOOK)
        preferencesManager.setFallbackData(LocationProviderFallbackData(0))
    }
}
