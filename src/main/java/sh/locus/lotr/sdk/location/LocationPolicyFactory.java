/*
 * Dagger factory whose product is a FallbackManager, built from storage and publishers. Each get()
 * resolves both providers and constructs a new manager.
 */
package sh.locus.lotr.sdk.location;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.SdkStorage;

public final class LocationPolicyFactory implements Factory<FallbackManager> {
  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<Publishers> publishersProvider;

  public LocationPolicyFactory(Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.publishersProvider = publishersProvider;
  }

  @Override
  public FallbackManager get() {
    // A new FallbackManager is built on every call; one shared instance only results if the caller
    // wraps this factory in a scoped provider.
    return newInstance(preferencesManagerProvider.get(), publishersProvider.get());
  }

  public static LocationPolicyFactory create(Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider) {
    return new LocationPolicyFactory(preferencesManagerProvider, publishersProvider);
  }

  public static FallbackManager newInstance(SdkStorage preferencesManager, Publishers publishers) {
    return new FallbackManager(preferencesManager, publishers);
  }
}
