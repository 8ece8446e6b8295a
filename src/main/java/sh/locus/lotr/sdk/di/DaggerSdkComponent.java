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

/**
 * Holds one provider per binding. Every DoubleCheck-wrapped provider yields a single instance for
 * this component's lifetime, so all injected classes share the same storage, DAO, sync manager and
 * publishers.
 */
public final class DaggerSdkComponent implements SdkComponent {
    private Provider<Context> contextProvider;
    private Provider<JsonSerializer> sdkConfigProvider;
    private Provider<SdkStorage> sdkSettingsProvider;
    private Provider<ApiService> networkConfigProvider;
    private Provider<WebService> networkClientProvider;
    private Provider<Publishers> locationHelperProvider;
    private Provider<SdkModule> preferencesProvider;
    private Provider<LotrSdkDatabase> databaseProvider;
    private Provider<AsyncUpdateDao> daoProvider;
    private Provider<SyncWorkManager> syncManagerProvider;
    private Provider<FusedLocationProviderClient> fusedLocationProvider;
    private Provider<FallbackManager> locationManagerProvider;
    private Provider<GoogleLocationSubscriber> locationSubscriberProvider;
    private Provider<XPS> xpsProvider;
    private Provider<SkyhookLocationSubscriber> locationServiceProvider;
    private final Context context;

    private DaggerSdkComponent(
          AppModule appModuleParam,
          Context contextParam,
          SdkModule encryptionManagerParam) {
        // Kept directly because createLocationHelper builds each SettingsLogger with it, outside
        // the provider graph.
        this.context = contextParam;
        initialize(appModuleParam, contextParam, encryptionManagerParam);

    }

    public static SdkComponent.Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final AppModule appModuleParam,
                            final Context contextParam,
                            final SdkModule encryptionManagerParam) {
        // Order matters here. Each factory keeps the provider reference it receives at creation,
        // so a provider must be assigned before any factory that takes it; assigning one later
        // would leave those factories holding null.
        this.contextProvider = InstanceFactory.create(contextParam);
        this.sdkConfigProvider = DoubleCheck.provider(SdkConfigFactory.create(appModuleParam));
        this.sdkSettingsProvider = DoubleCheck.provider(PreferencesManager_Factory.create(contextProvider, sdkConfigProvider));
        this.networkConfigProvider = DoubleCheck.provider(ApiServiceFactory.create(sdkSettingsProvider));
        this.networkClientProvider = DoubleCheck.provider(NetworkClientFactory.create(appModuleParam, networkConfigProvider));
        // Has no inputs. One Publishers instance is shared by the sync manager, the location
        // policy, both subscribers and the injected classes.
        this.locationHelperProvider = DoubleCheck.provider(LocationPublishersFactory.create());
        // InstanceFactory returns the builder-supplied SdkModule on every get() without building
        // anything.
        this.preferencesProvider = InstanceFactory.create(encryptionManagerParam);
        // The database is not opened here; it is built the first time the DAO is requested.
        this.databaseProvider = DoubleCheck.provider(DatabaseFactory.create(appModuleParam, contextProvider, sdkSettingsProvider, preferencesProvider));
        this.daoProvider = DoubleCheck.provider(DatabaseDaoFactory.create(appModuleParam, databaseProvider));
        this.syncManagerProvider = DoubleCheck.provider(SyncWorkManagerFactory.create(contextProvider, sdkSettingsProvider, daoProvider, networkClientProvider, locationHelperProvider, sdkConfigProvider));
        this.fusedLocationProvider = DoubleCheck.provider(FusedLocationClientFactory.create(appModuleParam, contextProvider));
        this.locationManagerProvider = DoubleCheck.provider(LocationPolicyFactory.create(sdkSettingsProvider, locationHelperProvider));
        this.locationSubscriberProvider = DoubleCheck.provider(GoogleLocationSubscriberFactory.create(fusedLocationProvider, contextProvider, sdkSettingsProvider, locationHelperProvider, locationManagerProvider, sdkConfigProvider, daoProvider));
        this.xpsProvider = DoubleCheck.provider(XpsFactory.create(appModuleParam, contextProvider));
        this.locationServiceProvider = DoubleCheck.provider(SkyhookSubscriberFactory.create(xpsProvider, contextProvider, sdkSettingsProvider, locationHelperProvider, locationManagerProvider, sdkConfigProvider, daoProvider));
    }

    /**
     * Each get() may build its dependency on first use. The first manager injection can therefore
     * create network clients, storage and the database.
     */
    private LotrSdkManagerImpl injectLotrSdkManager(LotrSdkManagerImpl instance) {
        LotrSdkManagerImpl_MembersInjector.injectWebService(instance, networkClientProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectPreferencesManager(instance, sdkSettingsProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectPublishers(instance, locationHelperProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectAsyncUpdateDao(instance, daoProvider.get());
        LotrSdkManagerImpl_MembersInjector.injectJsonParser(instance, sdkConfigProvider.get());
        return instance;
    }

    /**
     * Creates a new, unscoped SettingsLogger on every call; only its DAO, storage and serializer
     * are shared.
     */
    private SettingsLogger createLocationHelper() {
        return new SettingsLogger(context, daoProvider.get(), sdkSettingsProvider.get(), sdkConfigProvider.get());
    }

    /**
     * Both subscribers are injected through DoubleCheck.lazy. Neither subscriber, nor the XPS or
     * fused client behind it, is built until the service first calls get() on it.
     */
    private LocationSubscriberService injectLocationService(LocationSubscriberService instance) {
        LocationSubscriberMembersInjector.injectGoogleSubscriber(instance, DoubleCheck.lazy(locationSubscriberProvider));
        LocationSubscriberMembersInjector.injectSkyhookSubscriber(instance, DoubleCheck.lazy(locationServiceProvider));
        LocationSubscriberMembersInjector.injectPreferencesManager(instance, sdkSettingsProvider.get());
        LocationSubscriberMembersInjector.injectPublishers(instance, locationHelperProvider.get());
        LocationSubscriberMembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
        LocationSubscriberMembersInjector.injectSettingsLogger(instance, createLocationHelper());
        return instance;
    }

    /**
     * The worker receives the same sync manager and storage instances as the SDK manager and the
     * location service.
     */
    private SyncWorker injectSyncWorker(SyncWorker instance) {
        SyncWorkerMembersInjector.injectSyncWorkManager(instance, syncManagerProvider.get());
        SyncWorkerMembersInjector.injectPreferencesManager(instance, sdkSettingsProvider.get());
        return instance;
    }

    @Override
    public void inject(LotrSdkManagerImpl lotrSdkManager) {
        injectLotrSdkManager(lotrSdkManager);
    }

    @Override
    public void inject(LocationSubscriberService locationSubscriberService) {
        injectLocationService(locationSubscriberService);
    }

    @Override
    public void inject(SyncWorker syncWorker) {
        injectSyncWorker(syncWorker);
    }

    /**
     * Both setters reject null immediately. build() creates a fresh AppModule for each component,
     * so module state is never shared between components.
     */
    private static final class Builder implements SdkComponent.Builder {
        private Context context;
        private SdkModule settings;

        private Builder() {
        }

        @Override
        public Builder setContext(Context context) {
            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public Builder setEncryptionManager(SdkModule settings) {
            this.settings = Preconditions.checkNotNull(settings);
            return this;
        }

        @Override
        public SdkComponent build() {
            // Throws IllegalStateException naming the missing class if a setter was never called.
            Preconditions.checkBuilderRequirement(context, Context.class);
            Preconditions.checkBuilderRequirement(settings, SdkModule.class);
            return new DaggerSdkComponent(new AppModule(), context, settings);
        }
    }
}
