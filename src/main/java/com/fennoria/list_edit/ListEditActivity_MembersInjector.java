/*
 * Supplies a ListEditActivity with its SharedUtilProvider. The factory wraps a Provider, and
 * injectMembers takes one value from it per call and writes that value straight into the
 * activity's field.
 */
package com.fennoria.list_edit;

import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ListEditActivity_MembersInjector implements MembersInjector<ListEditActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public ListEditActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
  }

  public static MembersInjector<ListEditActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider) {
    return new ListEditActivity_MembersInjector(sharedUtilProvider);
  }

  @Override
  public void injectMembers(ListEditActivity instance) {
    // A fresh get() runs on every injectMembers call, so whether activities share one instance
    // depends on how the Provider is scoped.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
  }

  /**
   * Static, so the field can be set from a value already in hand without going through the
   * Provider.
   */
  public static void injectSharedUtilProvider(ListEditActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }
}
