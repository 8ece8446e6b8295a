/*
 * Dagger factory that builds a SkyhookLocationSubscriber from an XPS instance plus the same
 * storage, publishers, fallback manager, serializer and update DAO dependencies. Providers are
 * stored at construction and resolved on every get(), which then delegates to newInstance, so each
 * call gives a new subscriber. newInstance is the path for callers that already hold the
 * dependencies.
 */
package sh.locus.lotr.sdk.location;

import android.content.Context;

import com.skyhookwireless.wps.XPS;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.JsonSerializer;
import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;

public final class SkyhookSubscriberFactory implements Factory<SkyhookLocationSubscriber> {
  private final Provider<XPS> xpsProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<Publishers> publishersProvider;

  private final Provider<FallbackManager> fallbackManagerProvider;

  private final Provider<JsonSerializer> jsonParserProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  /**
   * Only stores the providers; no XPS instance or other dependency is created until get() runs.
   */
  public SkyhookSubscriberFactory(Provider<XPS> xpsProvider, Provider<Context> contextProvider,
      Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonSerializer> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    this.xpsProvider = xpsProvider;
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.publishersProvider = publishersProvider;
    this.fallbackManagerProvider = fallbackManagerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
  }

  @Override
  public SkyhookLocationSubscriber get() {
    // Resolves all seven providers in argument order on each call; a FallbackManager shared with
    // other subscribers only results if its provider is scoped.
    return newInstance(xpsProvider.get(), contextProvider.get(), preferencesManagerProvider.get(), publishersProvider.get(), fallbackManagerProvider.get(), jsonParserProvider.get(), asyncUpdateDaoProvider.get());
  }

  /**
   * Static creation hook for generated wiring, equivalent to the constructor.
   */
  public static SkyhookSubscriberFactory create(Provider<XPS> xpsProvider,
      Provider<Context> contextProvider, Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonSerializer> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    return new SkyhookSubscriberFactory(xpsProvider, contextProvider, preferencesManagerProvider, publishersProvider, fallbackManagerProvider, jsonParserProvider, asyncUpdateDaoProvider);
  }

  /**
   * Forwards the resolved instances to the subscriber constructor unchanged and in the same order.
   */
  public static SkyhookLocationSubscriber newInstance(XPS xps, Context context,
      SdkStorage preferencesManager, Publishers publishers, FallbackManager fallbackManager,
      JsonSerializer jsonParser, AsyncUpdateDao asyncUpdateDao) {
    return new SkyhookLocationSubscriber(xps, context, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao);
  }
}
