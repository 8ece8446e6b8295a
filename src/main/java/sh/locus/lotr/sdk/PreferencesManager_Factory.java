/*
 * Builds an SdkStorage from a Context and a JsonSerializer. Both come from providers that are
 * asked on each get() rather than once at construction.
 */
package sh.locus.lotr.sdk;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() creates a new SdkStorage; the component wraps this factory in DoubleCheck so that one
 * store is shared.
 */
public final class PreferencesManager_Factory implements Factory<SdkStorage> {
  /**
   * Providers are kept rather than values, so each get() fetches its arguments afresh.
   */
  private final Provider<Context> contextProvider;

  private final Provider<JsonSerializer> jsonParserProvider;

  public PreferencesManager_Factory(Provider<Context> contextProvider,
      Provider<JsonSerializer> jsonParserProvider) {
    this.contextProvider = contextProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  @Override
  public SdkStorage get() {
    return newInstance(contextProvider.get(), jsonParserProvider.get());
  }

  /**
   * Same result as the constructor, offered as a static entry point.
   */
  public static PreferencesManager_Factory create(Provider<Context> contextProvider,
      Provider<JsonSerializer> jsonParserProvider) {
    return new PreferencesManager_Factory(contextProvider, jsonParserProvider);
  }

  /**
   * Lets a caller that already holds both values build an SdkStorage without providers.
   */
  public static SdkStorage newInstance(Context context, JsonSerializer jsonParser) {
    return new SdkStorage(context, jsonParser);
  }
}
