/*
 * Each get() runs the module method again through the null-checked static method; the component
 * caches the first serializer and shares it.
 */
package sh.locus.lotr.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import sh.locus.lotr.sdk.JsonSerializer;

/**
 * Takes no provider inputs; the JsonSerializer comes only from AppModule's provideJsonSerializer.
 */
public final class SdkConfigFactory implements Factory<JsonSerializer> {
    private final AppModule module;

    public SdkConfigFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public JsonSerializer get() {
        return provideJsonSerializer(module);
    }

    public static SdkConfigFactory create(AppModule module) {
        return new SdkConfigFactory(module);
    }

    public static JsonSerializer provideJsonSerializer(AppModule instance) {
        // A null serializer from the module throws NullPointerException here.
        return Preconditions.checkNotNull(instance.provideJsonSerializer(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
