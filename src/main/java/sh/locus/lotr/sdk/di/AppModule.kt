/*
 * Dagger module that supplies the SDK's singletons: the Retrofit web service, JSON serializer,
 * location clients, Room database and its DAO. One companion ObjectMapper is shared by the
 * Retrofit converter, JsonSerializer and the sync entry mapper, so request bodies, responses and
 * stored payloads all follow the same JSON rules.
 */
package sh.locus.lotr.sdk.di

import android.content.Context

import androidx.room.Room

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.android.gms.location.FusedLocationProviderClient
import com.skyhookwireless.wps.XPS

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.LotrSdkDatabase
import sh.locus.lotr.sdk.security.SdkModule
import sh.locus.lotr.sdk.network.ApiService
import sh.locus.lotr.sdk.network.WebService

@Module
class AppModule {

    companion object {

        /**
         * Unknown JSON fields are ignored and unknown enum names read as null, so responses with
         * added fields or values still parse. Empty objects serialize as {} instead of failing,
         * dates are written as ISO-8601 text, and null fields are omitted.
         */
        val objectMapper: ObjectMapper = ObjectMapper().apply {
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
            configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            setSerializationInclusion(JsonInclude.Include.NON_NULL)
        }
    }

    @Singleton
    @Provides
    fun provideWebService(apiService: ApiService): WebService {
        // The base URL can be overridden through a JVM system property, and Retrofit requires it
        // to end with a slash. All calls go through the HTTP client held by apiService.
        return Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(System.getProperty("sh.locus.lotr.sdk.apiUrl", "https://api.service.example/v1/"))
                .client(apiService.httpClient)
                .build()
                .create(WebService::class.java)
    }

    @Singleton
    @Provides
    fun provideJsonSerializer(): JsonSerializer {
        return JsonSerializer(objectMapper)
    }

    @Singleton
    @Provides
    fun provideFusedLocationClient(appContext: Context): FusedLocationProviderClient {
        return FusedLocationProviderClient(appContext)
    }

    @Singleton
    @Provides
    fun provideXps(appContext: Context): XPS {
        return XPS(appContext)
    }

    @Singleton
    @Provides
    fun provideDatabase(appContext: Context, preferencesManager: SdkStorage, encryptionManager: SdkModule): LotrSdkDatabase {
        // Room picks which of these migrations to run from the stored schema version. With no
        // destructive fallback set, an upgrade with no matching path fails instead of dropping
        // data. The user is read once here, when the database is first provided.
        return Room.databaseBuilder(appContext, LotrSdkDatabase::class.java, "lotr-sdk-db")
                .addMigrations(
                        LotrSdkDatabase.Migration1To2(preferencesManager.getUser()),
                        LotrSdkDatabase.Migration2To4(),
                        LotrSdkDatabase.Migration3To4(encryptionManager)
                )
                .build()
    }

    @Singleton
    @Provides
    fun provideAsyncUpdateDao(lotrSdkDatabase: LotrSdkDatabase): AsyncUpdateDao {
        return lotrSdkDatabase.asyncUpdateDao()
    }
}
