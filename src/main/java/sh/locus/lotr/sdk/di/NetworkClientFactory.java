/*
 * Each get() reads the ApiService provider and runs the module method again. Nothing is cached
 * here; the component wraps this factory so that one WebService is reused.
 */
package sh.locus.lotr.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.network.ApiService;
import sh.locus.lotr.sdk.network.WebService;

/**
 * Turns an ApiService into a WebService through AppModule's provideWebService. The component
 * builds that ApiService from SdkStorage.
 */
public final class NetworkClientFactory implements Factory<WebService> {
    private final AppModule module;

    private final Provider<ApiService> apiServiceProvider;

    public NetworkClientFactory(AppModule module, Provider<ApiService> apiServiceProvider) {
        this.module = module;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public WebService get() {
        // With the component's cached providers, this first call can build SdkStorage and
        // ApiService if nothing else has.
        return provideNetworkClient(module, apiServiceProvider.get());
    }

    public static NetworkClientFactory create(AppModule module, Provider<ApiService> apiServiceProvider) {
        return new NetworkClientFactory(module, apiServiceProvider);
    }

    public static WebService provideNetworkClient(AppModule instance, ApiService apiService) {
        return Preconditions.checkNotNull(instance.provideWebService(apiService), "Cannot return null from a non-@Nullable @Provides method");
    }
}
