/*
 * Dagger factory that builds an ApiService from SdkStorage, resolving storage and constructing a
 * new service on every get().
 */
package sh.locus.lotr.sdk.network;

import dagger.internal.Factory;

import javax.inject.Provider;

import sh.locus.lotr.sdk.SdkStorage;

public final class ApiServiceFactory implements Factory<ApiService> {
  private final Provider<SdkStorage> preferencesManagerProvider;

  public ApiServiceFactory(Provider<SdkStorage> preferencesManagerProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public ApiService get() {
    // A new ApiService is made per call; sharing requires a scoped wrapper around this factory.
    return newInstance(preferencesManagerProvider.get());
  }

  public static ApiServiceFactory create(Provider<SdkStorage> preferencesManagerProvider) {
    return new ApiServiceFactory(preferencesManagerProvider);
  }

  public static ApiService newInstance(SdkStorage preferencesManager) {
    return new ApiService(preferencesManager);
  }
}
