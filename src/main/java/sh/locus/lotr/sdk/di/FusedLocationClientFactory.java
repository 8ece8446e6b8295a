/*
 * Produces the FusedLocationProviderClient by passing the provider's Context to
 * AppModule.provideFusedLocationClient. Each get() runs the module method again; the component's
 * wrapper is what keeps a single client.
 */
package sh.locus.lotr.sdk.di;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FusedLocationClientFactory implements Factory<FusedLocationProviderClient> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public FusedLocationClientFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public FusedLocationProviderClient get() {
        return provideFusedLocationClient(module, contextProvider.get());
    }

    public static FusedLocationClientFactory create(AppModule module, Provider<Context> contextProvider) {
        return new FusedLocationClientFactory(module, contextProvider);
    }

    /**
     * A null client from the module is rejected with NullPointerException.
     */
    public static FusedLocationProviderClient provideFusedLocationClient(AppModule instance, Context context) {
        return Preconditions.checkNotNull(instance.provideFusedLocationClient(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
