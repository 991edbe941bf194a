/*
 * Holds doNothing, a static method that returns at once with no effect.
 */
package com.fennoria.core_fediverse;

public final class EmptyActions {
  public EmptyActions() {
  }

  public static void doNothing() {
    return;
  }
}
