/*
 * Dagger factory that builds a SyncWorkManager from an Android context, storage, the async update
 * DAO, the web service, publishers and the JSON serializer. The constructor only stores the six
 * providers. Each get() resolves all of them and passes them to newInstance, so every call
 * produces a new manager, and sharing one manager requires a scoped provider around this factory.
 */
package sh.locus.lotr.sdk.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.JsonSerializer;
import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.location.Publishers;
import sh.locus.lotr.sdk.network.WebService;

public final class SyncWorkManagerFactory implements Factory<SyncWorkManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  private final Provider<WebService> webServiceProvider;

  private final Provider<Publishers> publishersProvider;

  private final Provider<JsonSerializer> jsonParserProvider;

  /**
   * Storing providers rather than instances defers building the web service and DAO until a
   * manager is actually requested.
   */
  public SyncWorkManagerFactory(Provider<Context> contextProvider,
      Provider<SdkStorage> preferencesManagerProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider, Provider<WebService> webServiceProvider,
      Provider<Publishers> publishersProvider, Provider<JsonSerializer> jsonParserProvider) {
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
    this.webServiceProvider = webServiceProvider;
    this.publishersProvider = publishersProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  @Override
  public SyncWorkManager get() {
    // Providers are resolved left to right in this order, which must match newInstance's parameter
    // order.
    return newInstance(contextProvider.get(), preferencesManagerProvider.get(), asyncUpdateDaoProvider.get(), webServiceProvider.get(), publishersProvider.get(), jsonParserProvider.get());
  }

  public static SyncWorkManagerFactory create(Provider<Context> contextProvider,
      Provider<SdkStorage> preferencesManagerProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider, Provider<WebService> webServiceProvider,
      Provider<Publishers> publishersProvider, Provider<JsonSerializer> jsonParserProvider) {
    return new SyncWorkManagerFactory(contextProvider, preferencesManagerProvider, asyncUpdateDaoProvider, webServiceProvider, publishersProvider, jsonParserProvider);
  }

  /**
   * Builds the manager directly from resolved dependencies with no caching, for callers outside
   * the provider graph.
   */
  public static SyncWorkManager newInstance(Context context, SdkStorage preferencesManager,
      AsyncUpdateDao asyncUpdateDao, WebService webService, Publishers publishers,
      JsonSerializer jsonParser) {
    return new SyncWorkManager(context, preferencesManager, asyncUpdateDao, webService, publishers, jsonParser);
  }
}
