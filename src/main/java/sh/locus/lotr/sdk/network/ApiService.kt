package sh.locus.lotr.sdk.network

import javax.inject.Inject
import okhttp3.OkHttpClient
import sh.locus.lotr.sdk.SdkStorage

/**
 * The HTTP client behind WebService. The stored ContextParams are read at each request, so new
 * auth params apply to the next call; without them the request goes out bare.
 */
class ApiService @Inject constructor(private val preferencesManager: SdkStorage) {
    val httpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                preferencesManager.getContextParams()?.let {
                    request.header("Authorization", it.authKey)
                            .header("User-Agent", it.userAgent)
                            .header("Device-Id", it.deviceId)
                            .header("Device-Id-Type", it.deviceIdType)
                }
                chain.proceed(request.build())
            }
            .build()
}
