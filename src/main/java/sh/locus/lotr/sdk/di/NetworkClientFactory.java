package sh.locus.lotr.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.network.ApiService;
import sh.locus.lotr.sdk.network.WebService;

/**
 * Turns an ApiService into a WebService through AppModule's provideApiService. The component
 * builds that ApiService from SdkStorage.
 */
public final class NetworkClientFactory implements Factory<WebService> {
    private final AppModule module;

    private final Provider<ApiService> networkConfigProvider;

    public NetworkClientFactory(AppModule module, Provider<ApiService> networkConfigProvider) {
        this.module = module;
        this.networkConfigProvider = networkConfigProvider;
    }

    @Override
    public WebService get() {
        return provideNetworkClient(module, networkConfigProvider.get());
    }

    public static NetworkClientFactory create(AppModule module, Provider<ApiService> networkConfigProvider) {
        return new NetworkClientFactory(module, networkConfigProvider);
    }

    /**
     * A null WebService from the module throws NullPointerException rather than reaching callers.
     */
    public static WebService provideNetworkClient(AppModule instance, ApiService apiService) {
        return Preconditions.checkNotNull(instance.provideApiService(apiService), "Cannot return null from a non-@Nullable @Provides method");
    }
}
