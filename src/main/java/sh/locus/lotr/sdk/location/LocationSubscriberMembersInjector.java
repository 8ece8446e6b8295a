/*
 * Fills six fields of an already constructed LocationSubscriberService, since the service is
 * created outside Dagger's control. injectMembers rejects null, then writes each field through a
 * static helper. The two subscriber fields receive DoubleCheck.lazy wrappers, so a Google or
 * Skyhook subscriber is built only when the service first asks for it and is then reused. The
 * remaining four dependencies are resolved immediately. The static helpers assign fields directly,
 * so those fields must stay visible to this package.
 */
package sh.locus.lotr.sdk.location;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import sh.locus.lotr.sdk.SdkStorage;
import sh.locus.lotr.sdk.sync.SyncWorkManager;

public final class LocationSubscriberMembersInjector implements MembersInjector<LocationSubscriberService> {
  private final Provider<GoogleLocationSubscriber> googleSubscriberProvider;

  private final Provider<SkyhookLocationSubscriber> skyhookSubscriberProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  private final Provider<Publishers> publishersProvider;

  private final Provider<SyncWorkManager> syncWorkManagerProvider;

  private final Provider<SettingsLogger> settingsLoggerProvider;

  public LocationSubscriberMembersInjector(
      Provider<GoogleLocationSubscriber> googleSubscriberProvider,
      Provider<SkyhookLocationSubscriber> skyhookSubscriberProvider,
      Provider<SdkStorage> preferencesManagerProvider,
      Provider<Publishers> publishersProvider, Provider<SyncWorkManager> syncWorkManagerProvider,
      Provider<SettingsLogger> settingsLoggerProvider) {
    this.googleSubscriberProvider = googleSubscriberProvider;
    this.skyhookSubscriberProvider = skyhookSubscriberProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.publishersProvider = publishersProvider;
    this.syncWorkManagerProvider = syncWorkManagerProvider;
    this.settingsLoggerProvider = settingsLoggerProvider;
  }

  @Override
  public void injectMembers(LocationSubscriberService instance) {
    // Guard so a null target fails with a clear message before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injectMembers call wraps the provider in a new Lazy, so the cached subscriber is per
    // injected service, not shared across separate injections.
    injectGoogleSubscriber(instance, DoubleCheck.lazy(googleSubscriberProvider));
    injectSkyhookSubscriber(instance, DoubleCheck.lazy(skyhookSubscriberProvider));
    // Unlike the subscribers, these four are resolved now, so their construction cost is paid at
    // injection time.
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectPublishers(instance, publishersProvider.get());
    injectSyncWorkManager(instance, syncWorkManagerProvider.get());
    injectSettingsLogger(instance, settingsLoggerProvider.get());
  }

  /**
   * The annotation records which field of the service this helper writes; the helper itself only
   * assigns it.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.googleSubscriber")
  public static void injectGoogleSubscriber(LocationSubscriberService instance,
      Lazy<GoogleLocationSubscriber> googleSubscriber) {
    instance.googleSubscriber = googleSubscriber;
  }

  /**
   * Stores the Lazy rather than a subscriber, so the Skyhook subscriber is created only on the
   * service's first get() call.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.skyhookSubscriber")
  public static void injectSkyhookSubscriber(LocationSubscriberService instance,
      Lazy<SkyhookLocationSubscriber> skyhookSubscriber) {
    instance.skyhookSubscriber = skyhookSubscriber;
  }

  /**
   * Plain field assignment of an already resolved storage instance; no null check is applied.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.preferencesManager")
  public static void injectPreferencesManager(LocationSubscriberService instance,
      SdkStorage preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  /**
   * Assigns the already resolved Publishers to the service field.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.publishers")
  public static void injectPublishers(LocationSubscriberService instance, Publishers publishers) {
    instance.publishers = publishers;
  }

  /**
   * Assigns the already resolved SyncWorkManager to the service field.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.syncWorkManager")
  public static void injectSyncWorkManager(LocationSubscriberService instance,
      SyncWorkManager syncWorkManager) {
    instance.syncWorkManager = syncWorkManager;
  }

  /**
   * Assigns the already resolved SettingsLogger to the service field.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.settingsLogger")
  public static void injectSettingsLogger(LocationSubscriberService instance,
      SettingsLogger settingsLogger) {
    instance.settingsLogger = settingsLogger;
  }
}
