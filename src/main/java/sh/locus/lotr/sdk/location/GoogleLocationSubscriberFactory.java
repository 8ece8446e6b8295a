/*
 * Dagger factory that builds a GoogleLocationSubscriber from seven injected dependencies. The
 * constructor only stores the providers. Each get() call then resolves every provider again and
 * hands the results to newInstance, so each call yields a new subscriber. Whether the dependencies
 * are shared between subscribers depends on how the providers passed to create are scoped.
 * newInstance lets code that already holds the dependencies skip the providers.
 */
package sh.locus.lotr.sdk.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.JsonSerializer;
import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;

public final class GoogleLocationSubscriberFactory implements Factory<GoogleLocationSubscriber> {
  private final Provider<FusedLocationProviderClient> fusedLocationClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<Publishers> publishersProvider;

  private final Provider<FallbackManager> fallbackManagerProvider;

  private final Provider<JsonSerializer> jsonParserProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  /**
   * Nothing is resolved here, so building the factory never triggers creation of the location
   * client, storage or any other dependency.
   */
  public GoogleLocationSubscriberFactory(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonSerializer> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    this.fusedLocationClientProvider = fusedLocationClientProvider;
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.publishersProvider = publishersProvider;
    this.fallbackManagerProvider = fallbackManagerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
  }

  @Override
  public GoogleLocationSubscriber get() {
    // Providers are invoked left to right in this argument order, so any side effects of building
    // a dependency happen in this sequence; the order must match newInstance's parameter list.
    return newInstance(fusedLocationClientProvider.get(), contextProvider.get(), preferencesManagerProvider.get(), publishersProvider.get(), fallbackManagerProvider.get(), jsonParserProvider.get(), asyncUpdateDaoProvider.get());
  }

  /**
   * Static entry point used by generated wiring; it adds nothing beyond calling the constructor,
   * and every get() on the result builds afresh.
   */
  public static GoogleLocationSubscriberFactory create(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonSerializer> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    return new GoogleLocationSubscriberFactory(fusedLocationClientProvider, contextProvider, preferencesManagerProvider, publishersProvider, fallbackManagerProvider, jsonParserProvider, asyncUpdateDaoProvider);
  }

  /**
   * Takes already-resolved instances and passes them straight to the subscriber constructor in the
   * same order, with no caching or checks.
   */
  public static GoogleLocationSubscriber newInstance(
      FusedLocationProviderClient fusedLocationClient, Context context,
      SdkStorage preferencesManager, Publishers publishers, FallbackManager fallbackManager,
      JsonSerializer jsonParser, AsyncUpdateDao asyncUpdateDao) {
    return new GoogleLocationSubscriber(fusedLocationClient, context, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao);
  }
}
