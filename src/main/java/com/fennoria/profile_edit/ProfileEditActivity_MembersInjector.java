/*
 * Dagger members injector that fills a ProfileEditActivity's sharedUtilProvider field. create
 * wraps a Provider. injectMembers takes one value from it per call and passes it to the static
 * injectSharedUtilProvider, which only assigns the field and can also be called directly.
 */
package com.fennoria.profile_edit;

import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfileEditActivity_MembersInjector implements MembersInjector<ProfileEditActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public ProfileEditActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
  }

  public static MembersInjector<ProfileEditActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider) {
    return new ProfileEditActivity_MembersInjector(sharedUtilProvider);
  }

  @Override
  public void injectMembers(ProfileEditActivity instance) {
    // get() runs on every injection, so sharing of the SharedUtilProvider follows the provider's
    // scoping.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
  }

  public static void injectSharedUtilProvider(ProfileEditActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }
}
