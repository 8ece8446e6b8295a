/*
 * Holds one static method per injected dependency of LotrSdkManagerImpl, six in all. Each writes
 * its argument straight into the matching field of the given instance. The methods do not check
 * for null and impose no order among themselves.
 */
package sh.locus.lotr.sdk;

import dagger.internal.InjectedFieldSignature;

import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.location.Publishers;
import sh.locus.lotr.sdk.network.WebService;
import sh.locus.lotr.sdk.sync.SyncWorkManager;

/**
 * Assigns LotrSdkManagerImpl's injected fields. It writes the fields directly, so they cannot be
 * private.
 */
public final class LotrSdkManagerImpl_MembersInjector {
  /**
   * A private constructor, so the class is used only through its static methods.
   */
  private LotrSdkManagerImpl_MembersInjector() {
  }

  /**
   * The signature string must name the field exactly as declared, class included.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.LotrSdkManagerImpl.webService")
  public static void injectWebService(LotrSdkManagerImpl instance, WebService webService) {
    instance.webService = webService;
  }

  /**
   * The field named preferencesManager receives an SdkStorage.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.LotrSdkManagerImpl.preferencesManager")
  public static void injectPreferencesManager(LotrSdkManagerImpl instance,
      SdkStorage preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.LotrSdkManagerImpl.publishers")
  public static void injectPublishers(LotrSdkManagerImpl instance, Publishers publishers) {
    instance.publishers = publishers;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.LotrSdkManagerImpl.syncWorkManager")
  public static void injectSyncWorkManager(LotrSdkManagerImpl instance,
      SyncWorkManager syncWorkManager) {
    instance.syncWorkManager = syncWorkManager;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.LotrSdkManagerImpl.asyncUpdateDao")
  public static void injectAsyncUpdateDao(LotrSdkManagerImpl instance,
      AsyncUpdateDao asyncUpdateDao) {
    instance.asyncUpdateDao = asyncUpdateDao;
  }

  /**
   * The field named jsonParser receives a JsonSerializer.
   */
  @InjectedFieldSignature("sh.locus.lotr.sdk.LotrSdkManagerImpl.jsonParser")
  public static void injectJsonParser(LotrSdkManagerImpl instance, JsonSerializer jsonParser) {
    instance.jsonParser = jsonParser;
  }
}
