/*
 * Dagger component that builds the AppModule graph as singletons and injects the SDK manager, the
 * location service and the sync worker. Its builder takes the Context and SdkModule that the
 * module's providers need.
 */
package sh.locus.lotr.sdk.di

import android.content.Context

import dagger.BindsInstance
import dagger.Component

import javax.inject.Singleton

import sh.locus.lotr.sdk.LotrSdkManagerImpl
import sh.locus.lotr.sdk.security.SdkModule
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.sync.SyncWorker

@Singleton
@Component(modules = [AppModule::class])
interface SdkComponent {

    fun inject(target: LotrSdkManagerImpl)

    fun inject(target: LocationSubscriberService)

    fun inject(target: SyncWorker)

    @Component.Builder
    interface Builder {

        @BindsInstance
        fun setContext(context: Context): Builder

        @BindsInstance
        fun setEncryptionManager(encryptionManager: SdkModule): Builder

        fun build(): SdkComponent
    }
}
