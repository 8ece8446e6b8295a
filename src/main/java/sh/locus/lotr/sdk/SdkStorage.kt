/*
 * Keeps SDK state as JSON strings in one private SharedPreferences file, with one key per value.
 * Each setter serializes through JsonSerializer.toJson and commits synchronously. Each getter
 * reads the string back and maps it through the serializer's objectMapper, returning null when the
 * key was never set. clearAll removes its keys in one batched edit written asynchronously, and
 * getStatusSnapshot builds a diagnostic map of what is currently stored.
 */
package sh.locus.lotr.sdk

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject
import javax.inject.Singleton
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.DeviceInfo
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.location.ActivityRecognitionState
import sh.locus.lotr.sdk.location.LocationProviderFallbackData
import sh.locus.lotr.sdk.network.ContextParams

/**
 * Injected as one shared instance, so every caller reads and writes through the same prefs handle.
 */
@Singleton
class SdkStorage @Inject constructor(appContext: Context, private val jsonParser: JsonSerializer) {

  companion object {
    /**
     * Name of the preferences file on disk; changing it opens a different file, and values saved
     * under the old name are no longer read.
     */
    private val PREFS_NAME = "locus-lotr-sdk"
    /**
     * Each key also serves as the label in getStatusSnapshot's map. This key holds ContextParams
     * despite its name.
     */
    private val NETWORK_PARAMS = "NETWORK_PARAMS"
    private val CLIENT_APP_CONFIG = "CLIENT_APP_CONFIG"
    private val LAST_KNOWN_LOCATION = "LAST_KNOWN_LOCATION"
    private val LAST_UPLOADED_LOCATION = "LAST_UPLOADED_LOCATION"
    private val ACTIVITY_RECOGNITION_STATE = "ACTIVITY_RECOGNITION_STATE"
    private val FALLBACK_DATA = "FALLBACK_DATA"
    private val USER = "USER"
    private val DEVICE_INFO = "DEVICE_INFO"
  }

  /**
   * Assigned in init, because it needs the constructor's appContext.
   */
  private val prefs: SharedPreferences;

  private fun putString(key: String, value: String?) {
    // commit() blocks until the write is done. A null value removes the key, as with
    // SharedPreferences.Editor.remove.
    prefs.edit().putString(key, value).commit()
  }

  /**
   * Returns null when the key is absent, which every getter below turns into a null result.
   */
  private fun getString(key: String) =
          prefs.getString(key, null)

  /**
   * Reports only whether a value exists, so the snapshot shows no contents for the keys that use
   * it.
   */
  private fun describeStored(key: String) = if (getString(key) != null) {
    "SET"
  } else {
    "NULL"
  }

  fun setContextParams(contextParams: ContextParams) =
          putString(NETWORK_PARAMS, jsonParser.toJson(contextParams))

  /**
   * A stored string that cannot be mapped to ContextParams makes readValue throw rather than
   * return null; the other getters behave the same way.
   */
  fun getContextParams(): ContextParams? =
          getString(NETWORK_PARAMS)?.let { jsonParser.objectMapper.readValue(it, ContextParams::class.java) }

  fun setClientAppConfig(clientAppConfig: ClientAppConfig) =
          putString(CLIENT_APP_CONFIG, jsonParser.toJson(clientAppConfig))

  fun getClientAppConfig(): ClientAppConfig? =
          getString(CLIENT_APP_CONFIG)?.let { jsonParser.objectMapper.readValue(it, ClientAppConfig::class.java) }

  fun setUser(user: User) =
          putString(USER, jsonParser.toJson(user))

  fun getUser(): User? =
          getString(USER)?.let { jsonParser.objectMapper.readValue(it, User::class.java) }

  fun setLastKnownLocation(location: Location) =
          putString(LAST_KNOWN_LOCATION, jsonParser.toJson(location))

  fun getLastKnownLocation(): Location? =
          getString(LAST_KNOWN_LOCATION)?.let { jsonParser.objectMapper.readValue(it, Location::class.java) }

  fun setLastUploadedLocation(location: Location) =
          putString(LAST_UPLOADED_LOCATION, jsonParser.toJson(location))

  fun getLastUploadedLocation(): Location? =
          getString(LAST_UPLOADED_LOCATION)?.let { jsonParser.objectMapper.readValue(it, Location::class.java) }

  fun setActivityRecognitionState(activityRecognitionState: ActivityRecognitionState) =
          putString(ACTIVITY_RECOGNITION_STATE, jsonParser.toJson(activityRecognitionState))

  fun getActivityRecognitionState(): ActivityRecognitionState? =
          getString(ACTIVITY_RECOGNITION_STATE)?.let { jsonParser.objectMapper.readValue(it, ActivityRecognitionState::class.java) }

  fun getFallbackData(): LocationProviderFallbackData? =
          getString(FALLBACK_DATA)?.let { jsonParser.objectMapper.readValue(it, LocationProviderFallbackData::class.java) }

  fun setFallbackData(locationProviderFallbackData: LocationProviderFallbackData) =
          putString(FALLBACK_DATA, jsonParser.toJson(locationProviderFallbackData))

  fun getDeviceInfo(): DeviceInfo? =
          getString(DEVICE_INFO)?.let { jsonParser.objectMapper.readValue(it, DeviceInfo::class.java) }

  fun setDeviceInfo(deviceInfo: DeviceInfo) =
          putString(DEVICE_INFO, jsonParser.toJson(deviceInfo))

  /**
   * All removals go into one edit, and apply() writes it in the background. DEVICE_INFO is not in
   * the list, so it stays after clearAll.
   */
  fun clearAll() =
          prefs.edit()
                  .remove(NETWORK_PARAMS)
                  .remove(CLIENT_APP_CONFIG)
                  .remove(LAST_KNOWN_LOCATION)
                  .remove(FALLBACK_DATA)
                  .remove(USER)
                  .remove(LAST_UPLOADED_LOCATION)
                  .remove(ACTIVITY_RECOGNITION_STATE)
                  .apply()

  /**
   * Changes only the object just parsed by getClientAppConfig, so the stored JSON still holds the
   * key; only the snapshot copy has it set to null.
   */
  private fun getSanitizedClientAppConfig() =
          getClientAppConfig()?.apply {
            locationSetting?.skyhookKey = null
          }

  /**
   * NETWORK_PARAMS and USER appear only as "SET" or "NULL", while the other entries hold the
   * parsed objects, or null when they are missing.
   */
  fun getStatusSnapshot(): Map<String, Any?> = mapOf(
          NETWORK_PARAMS to describeStored(NETWORK_PARAMS),
          USER to describeStored(USER),
          LAST_KNOWN_LOCATION to getLastKnownLocation(),
          LAST_UPLOADED_LOCATION to getLastUploadedLocation(),
          FALLBACK_DATA to getFallbackData(),
          ACTIVITY_RECOGNITION_STATE to getActivityRecognitionState(),
          DEVICE_INFO to getDeviceInfo(),
          CLIENT_APP_CONFIG to getSanitizedClientAppConfig()
  )

  init {
    // MODE_PRIVATE restricts the file to this app.
    prefs =  appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }
}
