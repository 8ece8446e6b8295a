/*
 * Supplies the Skyhook XPS client by passing the provider's Context to AppModule.provideXps, and
 * rejects a null result with NullPointerException. Caching is left to the component, which builds
 * the client on first request and reuses it.
 */
package sh.locus.lotr.sdk.di;

import android.content.Context;

import com.skyhookwireless.wps.XPS;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class XpsFactory implements Factory<XPS> {
    private final AppModule module;

    private final Provider<Context> contextProvider;

    public XpsFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public XPS get() {
        return provideXps(module, contextProvider.get());
    }

    public static XpsFactory create(AppModule module, Provider<Context> contextProvider) {
        return new XpsFactory(module, contextProvider);
    }

    public static XPS provideXps(AppModule instance, Context context) {
        return Preconditions.checkNotNull(instance.provideXps(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
