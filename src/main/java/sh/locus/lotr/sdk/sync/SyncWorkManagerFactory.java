package sh.locus.lotr.sdk.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.JsonSerializer;
import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.location.Publishers;
import sh.locus.lotr.sdk.network.WebService;

/**
 * Each get() builds a new SyncWorkManager from six providers. Publishers has the same type that
 * the location subscribers receive.
 */
public final class SyncWorkManagerFactory implements Factory<SyncWorkManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<AsyncUpdateDao> databaseProvider;

  private final Provider<WebService> networkClientProvider;

  private final Provider<Publishers> publishersProvider;

  private final Provider<JsonSerializer> configProvider;

  public SyncWorkManagerFactory(Provider<Context> contextProvider,
      Provider<SdkStorage> preferencesManagerProvider,
      Provider<AsyncUpdateDao> databaseProvider, Provider<WebService> networkClientProvider,
      Provider<Publishers> publishersProvider, Provider<JsonSerializer> configProvider) {
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.databaseProvider = databaseProvider;
    this.networkClientProvider = networkClientProvider;
    this.publishersProvider = publishersProvider;
    this.configProvider = configProvider;
  }

  @Override
  public SyncWorkManager get() {
    // All six dependencies are resolved eagerly on every call. An exception from any provider
    // aborts construction.
    return newInstance(contextProvider.get(), preferencesManagerProvider.get(), databaseProvider.get(), networkClientProvider.get(), publishersProvider.get(), configProvider.get());
  }

  /**
   * Only stores the providers. Nothing is resolved until get() is called.
   */
  public static SyncWorkManagerFactory create(Provider<Context> contextProvider,
      Provider<SdkStorage> preferencesManagerProvider,
      Provider<AsyncUpdateDao> databaseProvider, Provider<WebService> networkClientProvider,
      Provider<Publishers> publishersProvider, Provider<JsonSerializer> configProvider) {
    return new SyncWorkManagerFactory(contextProvider, preferencesManagerProvider, databaseProvider, networkClientProvider, publishersProvider, configProvider);
  }

  /**
   * Builds directly from ready instances. The argument order must follow the SyncWorkManager
   * constructor.
   */
  public static SyncWorkManager newInstance(Context context, SdkStorage preferencesManager,
      AsyncUpdateDao database, WebService networkClient, Publishers publishers,
      JsonSerializer config) {
    return new SyncWorkManager(context, preferencesManager, database, networkClient, publishers, config);
  }
}
