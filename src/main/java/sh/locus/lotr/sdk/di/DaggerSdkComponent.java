/*
 * Builds the SDK's object graph and fills the injected fields of LotrSdkManagerImpl,
 * LocationSubscriberService and SyncWorker. The Builder collects a Context and an SdkModule, and
 * the constructor runs initialize once to chain factory providers, each taking earlier providers
 * as inputs. Most bindings are wrapped so the first get() builds the object and later calls reuse
 * it. As a result, everything injected from one component shares the same SdkStorage, Publishers,
 * DAO and sync manager. Nothing is built during setup; the inject methods call get(), which
 * constructs each object on first use.
 */
package sh.locus.lotr.sdk.di;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.skyhookwireless.wps.XPS;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.JsonSerializer;
import sh.locus.lotr.sdk.LotrSdkManagerImpl;
import sh.locus.lotr.sdk.LotrSdkManagerImpl_MembersInjector;
import sh.locus.lotr.sdk.PreferencesManager_Factory;
import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.db.LotrSdkDatabase;
import sh.locus.lotr.sdk.security.SdkModule;
import sh.locus.lotr.sdk.location.FallbackManager;
import sh.locus.lotr.sdk.location.GoogleLocationSubscriber;
import sh.locus.lotr.sdk.location.GoogleLocationSubscriberFactory;
import sh.locus.lotr.sdk.location.LocationPublishersFactory;
import sh.locus.lotr.sdk.location.LocationPolicyFactory;
import sh.locus.lotr.sdk.location.LocationSubscriberMembersInjector;
import sh.locus.lotr.sdk.location.LocationSubscriberService;
import sh.locus.lotr.sdk.location.Publishers;
import sh.locus.lotr.sdk.location.SettingsLogger;
import sh.locus.lotr.sdk.location.SkyhookLocationSubscriber;
import sh.locus.lotr.sdk.location.SkyhookSubscriberFactory;
import sh.locus.lotr.sdk.network.ApiService;
import sh.locus.lotr.sdk.network.ApiServiceFactory;
import sh.locus.lotr.sdk.network.WebService;
import sh.locus.lotr.sdk.sync.SyncWorkManager;
import sh.locus.lotr.sdk.sync.SyncWorkManagerFactory;
import sh.locus.lotr.sdk.sync.SyncWorker;
import sh.locus.lotr.sdk.sync.SyncWorkerMembersInjector;

public final class DaggerSdkComponent implements SdkComponent {
    private Provider<Context> contextProvider;
    private Provider<JsonSerializer> jsonSerializerProvider;
    private Provider<SdkStorage> sdkStorageProvider;
    private Provider<ApiService> apiServiceProvider;
    private Provider<WebService> webServiceProvider;
    private Provider<Publishers> publishersProvider;
    private Provider<SdkModule> encryptionManagerProvider;
    private Provider<LotrSdkDatabase> databaseProvider;
    private Provider<AsyncUpdateDao> daoProvider;
    private Provider<SyncWorkManager> syncManagerProvider;
    private Provider<FusedLocationProviderClient> fusedLocationProvider;
    private Provider<FallbackManager> fallbackManagerProvider;
    private Provider<GoogleLocationSubscriber> googleLocationSubscriberProvider;
    private Provider<XPS> xpsProvider;
    private Provider<SkyhookLocationSubscriber> skyhookLocationSubscriberProvider;
    private final Context context;

    private DaggerSdkComponent(
          AppModule appModuleParam,
          Context contextParam,
          SdkModule encryptionManagerParam) {
        // Kept directly because createSettingsLogger builds each SettingsLogger with it, outside
        // the provider graph.
        this.context = contextParam;
        // Every provider field stays null until this runs, so it must finish before any inject
        // call.
        initialize(appModuleParam, contextParam, encryptionManagerParam);

    }

    /**
     * Each builder yields an independent component, and two components never share cached
     * instances.
     */
    public static SdkComponent.Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final AppModule appModuleParam,
                            final Context contextParam,
                            final SdkModule encryptionManagerParam) {
        // InstanceFactory returns the given object unchanged on every get(); the context and
        // encryption manager come from the caller, not from the graph.
        this.contextProvider = InstanceFactory.create(contextParam);
        // Lines run in dependency order: each factory captures the provider fields assigned above
        // it, so moving a line below one of its users would give that user a null provider.
        // DoubleCheck builds on the first get() and returns that same object afterwards, with
        // locking so concurrent first calls still build one.
        this.jsonSerializerProvider = DoubleCheck.provider(SdkConfigFactory.create(appModuleParam));
        this.sdkStorageProvider = DoubleCheck.provider(PreferencesManager_Factory.create(contextProvider, jsonSerializerProvider));
        this.apiServiceProvider = DoubleCheck.provider(ApiServiceFactory.create(sdkStorageProvider));
        this.webServiceProvider = DoubleCheck.provider(NetworkClientFactory.create(appModuleParam, apiServiceProvider));
        this.publishersProvider = DoubleCheck.provider(LocationPublishersFactory.create());
        this.encryptionManagerProvider = InstanceFactory.create(encryptionManagerParam);
        // The database needs the context, the storage and the caller's encryption manager, so the
        // first DAO request also creates SdkStorage and JsonSerializer if nothing has yet.
        this.databaseProvider = DoubleCheck.provider(DatabaseFactory.create(appModuleParam, contextProvider, sdkStorageProvider, encryptionManagerProvider));
        this.daoProvider = DoubleCheck.provider(DatabaseDaoFactory.create(appModuleParam, databaseProvider));
        // One SyncWorkManager is shared by all three injection targets and fed the same Publishers
        // and DAO the subscribers use.
        this.syncManagerProvider = DoubleCheck.provider(SyncWorkManagerFactory.create(contextProvider, sdkStorageProvider, daoProvider, webServiceProvider, publishersProvider, jsonSerializerProvider));
        this.fusedLocationProvider = DoubleCheck.provider(FusedLocationClientFactory.create(appModuleParam, contextProvider));
        // Both subscribers receive this one FallbackManager and the same Publishers instance, so
        // they see the same shared state.
        this.fallbackManagerProvider = DoubleCheck.provider(LocationPolicyFactory.create(sdkStorageProvider, publishersProvider));
        this.googleLocationSubscriberProvider = DoubleCheck.provider(GoogleLocationSubscriberFactory.create(fusedLocationProvider, contextProvider, sdkStorageProvider, publishersProvider, fallbackManagerProvider, jsonSerializerProvider, daoProvider));
        this.xpsProvider = DoubleCheck.provider(XpsFactory.create(appModuleParam, contextProvider));
        this.skyhookLocationSubscriberProvider = DoubleCheck.provider(SkyhookSubscriberFactory.create(xpsProvider, contextProvider, sdkStorageProvider, publishersProvider, fallbackManagerProvider, jsonSerializerProvider, daoProvider));
    }

    /**
     * The first get() here can cascade: webServiceProvider builds ApiService, which builds
     * SdkStorage, which builds JsonSerializer; later calls only return cached objects. The same
     * instance is returned after its fields are set.
     */
    private LotrSdkManagerImpl injectLotrSdkManager(LotrSdkManagerImpl instance) {
        LotrSdkManagerImpl_MembersInjector.injectWebService(instance, webServiceProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectPreferencesManager(instance, sdkStorageProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectPublishers(instance, publishersProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectAsyncUpdateDao(instance, daoProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectJsonParser(instance, jsonSerializerProvider.get());
        return instance;
    }

    /**
     * Not cached, so every call makes a new SettingsLogger, while the DAO, storage and serializer
     * it holds are the shared ones.
     */
    private SettingsLogger createSettingsLogger() {
        return new SettingsLogger(context, daoProvider.get(), sdkStorageProvider.get(), jsonSerializerProvider.get());
    }

    /**
     * The subscribers are passed as Lazy, so neither one, nor the FusedLocationProviderClient or
     * XPS it needs, is built until the service calls get() on it. Once built, the Lazy and the
     * cached provider return the same object.
     */
    private LocationSubscriberService injectLocationSubscriberService(LocationSubscriberService instance) {
        LocationSubscriberMembersInjector.injectGoogleSubscriber(instance, DoubleCheck.lazy(googleLocationSubscriberProvider));
        LocationSubscriberMembersInjector.injectSkyhookSubscriber(instance, DoubleCheck.lazy(skyhookLocationSubscriberProvider));
        LocationSubscriberMembersInjector.injectPreferencesManager(instance, sdkStorageProvider.get());
        LocationSubscriberMembersInjector.injectPublishers(instance, publishersProvider.get());
        LocationSubscriberMembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
        LocationSubscriberMembersInjector.injectSettingsLogger(instance, createSettingsLogger());
        return instance;
    }

    /**
     * SyncWorker gets only the sync manager and storage, so injecting it never builds the location
     * side of the graph.
     */
    private SyncWorker injectSyncWorker(SyncWorker instance) {
        SyncWorkerMembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
        SyncWorkerMembersInjector.injectPreferencesManager(instance, sdkStorageProvider.get());
        return instance;
    }

    /**
     * Mutates the given object in place; injecting it again assigns the same cached instances.
     */
    @Override
    public void inject(LotrSdkManagerImpl lotrSdkManager) {
        injectLotrSdkManager(lotrSdkManager);
    }

    @Override
    public void inject(LocationSubscriberService locationSubscriberService) {
        // A repeat call also replaces the service's SettingsLogger with a new one.
        injectLocationSubscriberService(locationSubscriberService);
    }

    @Override
    public void inject(SyncWorker syncWorker) {
        injectSyncWorker(syncWorker);
    }

    private static final class Builder implements SdkComponent.Builder {
        private Context context;
        private SdkModule encryptionManager;

        private Builder() {
        }

        /**
         * A null argument fails here with NullPointerException rather than at build().
         */
        @Override
        public Builder setContext(Context context) {
            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public Builder setEncryptionManager(SdkModule encryptionManager) {
            this.encryptionManager = Preconditions.checkNotNull(encryptionManager);
            return this;
        }

        /**
         * Throws IllegalStateException if either setter was never called; a new AppModule is made
         * for each component.
         */
        @Override
        public SdkComponent build() {
            Preconditions.checkBuilderRequirement(context, Context.class);
            Preconditions.checkBuilderRequirement(encryptionManager, SdkModule.class);
            return new DaggerSdkComponent(new AppModule(), context, encryptionManager);
        }
    }
}
