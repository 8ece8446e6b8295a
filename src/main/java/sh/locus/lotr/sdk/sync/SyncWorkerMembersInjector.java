/*
 * Fills the sync manager and storage fields of an existing SyncWorker after a null check. Both
 * dependencies are resolved eagerly on each injection.
 */
package sh.locus.lotr.sdk.sync;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import sh.locus.lotr.sdk.SdkStorage;

public final class SyncWorkerMembersInjector implements MembersInjector<SyncWorker> {
  private final Provider<SyncWorkManager> syncManagerProvider;

  private final Provider<SdkStorage> preferencesManagerProvider;

  public SyncWorkerMembersInjector(Provider<SyncWorkManager> syncManagerProvider,
      Provider<SdkStorage> preferencesManagerProvider) {
    this.syncManagerProvider = syncManagerProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public void injectMembers(SyncWorker instance) {
    // Fails fast on a null worker before either provider is invoked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Manager is resolved before storage; each injection gets whatever instance the provider
    // returns, new or shared depending on its scope.
    injectSyncWorkManager(instance, syncManagerProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
  }

  /**
   * The annotation names the worker field being written; the helper performs a direct field
   * assignment.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.sync.SyncWorker.syncWorkManager")
  public static void injectSyncWorkManager(SyncWorker instance, SyncWorkManager syncManager) {
    instance.syncWorkManager = syncManager;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.sync.SyncWorker.preferencesManager")
  public static void injectPreferencesManager(SyncWorker instance,
      SdkStorage preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }
}
