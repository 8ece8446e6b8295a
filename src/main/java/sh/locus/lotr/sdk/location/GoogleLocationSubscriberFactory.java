package sh.locus.lotr.sdk.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.JsonSerializer;
import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.db.AsyncUpdateDao;

/**
 * Each get() builds a new GoogleLocationSubscriber, and this class adds no caching. Whether
 * dependencies are shared depends only on what the providers return.
 */
public final class GoogleLocationSubscriberFactory implements Factory<GoogleLocationSubscriber> {
  private final Provider<FusedLocationProviderClient> fusedLocationClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<Publishers> publishersProvider;

  private final Provider<FallbackManager> locationPolicyProvider;

  private final Provider<JsonSerializer> configProvider;

  private final Provider<AsyncUpdateDao> databaseProvider;

  public GoogleLocationSubscriberFactory(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider,
      Provider<FallbackManager> locationPolicyProvider, Provider<JsonSerializer> configProvider,
      Provider<AsyncUpdateDao> databaseProvider) {
    this.fusedLocationClientProvider = fusedLocationClientProvider;
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.publishersProvider = publishersProvider;
    this.locationPolicyProvider = locationPolicyProvider;
    this.configProvider = configProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public GoogleLocationSubscriber get() {
    // All seven providers are resolved on every call, in constructor-parameter order. If any
    // provider throws, the subscriber is not built.
    return newInstance(fusedLocationClientProvider.get(), contextProvider.get(), preferencesManagerProvider.get(), publishersProvider.get(), locationPolicyProvider.get(), configProvider.get(), databaseProvider.get());
  }

  /**
   * Only stores the providers. Nothing is resolved until get() is called.
   */
  public static GoogleLocationSubscriberFactory create(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider,
      Provider<FallbackManager> locationPolicyProvider, Provider<JsonSerializer> configProvider,
      Provider<AsyncUpdateDao> databaseProvider) {
    return new GoogleLocationSubscriberFactory(fusedLocationClientProvider, contextProvider, preferencesManagerProvider, publishersProvider, locationPolicyProvider, configProvider, databaseProvider);
  }

  /**
   * Builds the subscriber directly from ready instances and skips the providers. The argument
   * order must follow the GoogleLocationSubscriber constructor.
   */
  public static GoogleLocationSubscriber newInstance(
      FusedLocationProviderClient fusedLocationClient, Context context,
      SdkStorage preferencesManager, Publishers publishers, FallbackManager locationPolicy,
      JsonSerializer config, AsyncUpdateDao database) {
    return new GoogleLocationSubscriber(fusedLocationClient, context, preferencesManager, publishers, locationPolicy, config, database);
  }
}
