/*
 * Dagger factory for Publishers, which needs no dependencies, so a single shared factory instance
 * serves every caller.
 */
package sh.locus.lotr.sdk.location;

import dagger.internal.Factory;

public final class LocationPublishersFactory implements Factory<Publishers> {
  @Override
  public Publishers get() {
    return newInstance();
  }

  public static LocationPublishersFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Publishers newInstance() {
    return new Publishers();
  }

  /**
   * The holder class is initialised on first access to create(), giving a lazily built factory
   * singleton without explicit locking.
   */
  private static final class InstanceHolder {
    private static final LocationPublishersFactory INSTANCE = new LocationPublishersFactory();
  }
}
