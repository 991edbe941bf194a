/*
 * Sets the sharedUtilProvider field of a ClassicBrowserActivity from a stored Provider. The
 * constructor or create keeps the Provider, and injectMembers calls its get() at injection time
 * and hands the value to the static setter.
 */
package com.fennoria.classic_browser;

import com.fennoria.shared_api.SharedUtilProvider;

import g.MembersInjector;

import j.a.Provider;

public final class ClassicBrowserActivity_MembersInjector implements MembersInjector<ClassicBrowserActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public ClassicBrowserActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
  }

  public static MembersInjector<ClassicBrowserActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider) {
    return new ClassicBrowserActivity_MembersInjector(sharedUtilProvider);
  }

  @Override
  public void injectMembers(ClassicBrowserActivity instance) {
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
  }

  /**
   * Static, so a caller that already holds a value can set the field directly without a Provider.
   */
  public static void injectSharedUtilProvider(ClassicBrowserActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }
}
