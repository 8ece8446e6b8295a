/*
 * Builds the LotrSdkDatabase through AppModule.provideDatabase from a Context, an SdkStorage and
 * an SdkModule. Each get() resolves all three providers first, so with the component's cached
 * providers this can also create SdkStorage on first use. The factory stores no result; keeping a
 * single database is left to the component's wrapper.
 */
package sh.locus.lotr.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.LotrSdkDatabase;
import sh.locus.lotr.sdk.security.SdkModule;

public final class DatabaseFactory implements Factory<LotrSdkDatabase> {
    private final AppModule module;
    private final Provider<Context> contextProvider;
    private final Provider<SdkStorage> sdkStorageProvider;
    private final Provider<SdkModule> encryptionManagerProvider;

    public DatabaseFactory(AppModule module, Provider<Context> contextProvider, Provider<SdkStorage> sdkStorageProvider, Provider<SdkModule> encryptionManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.sdkStorageProvider = sdkStorageProvider;
        this.encryptionManagerProvider = encryptionManagerProvider;
    }

    @Override
    public LotrSdkDatabase get() {
        return provideDatabase(module, contextProvider.get(), sdkStorageProvider.get(), encryptionManagerProvider.get());
    }

    public static DatabaseFactory create(AppModule module, Provider<Context> contextProvider, Provider<SdkStorage> sdkStorageProvider, Provider<SdkModule> encryptionManagerProvider) {
        return new DatabaseFactory(module, contextProvider, sdkStorageProvider, encryptionManagerProvider);
    }

    /**
     * Static so the null check can run without a factory instance; a null database from the module
     * raises NullPointerException with this message.
     */
    public static LotrSdkDatabase provideDatabase(AppModule instance, Context context, SdkStorage sdkStorage, SdkModule encryptionManager) {
        return Preconditions.checkNotNull(instance.provideDatabase(context, sdkStorage, encryptionManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
