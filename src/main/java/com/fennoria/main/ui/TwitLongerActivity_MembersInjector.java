/*
 * Sets the mainUseCaseProvider field of a TwitLongerActivity for Dagger. The stored Provider is
 * read once per injectMembers call, and the value goes to a public static setter that assigns the
 * field.
 */
package com.fennoria.main.ui;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TwitLongerActivity_MembersInjector implements MembersInjector<TwitLongerActivity> {
  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public TwitLongerActivity_MembersInjector(Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  public static MembersInjector<TwitLongerActivity> create(
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    return new TwitLongerActivity_MembersInjector(mainUseCaseProvider);
  }

  @Override
  public void injectMembers(TwitLongerActivity instance) {
    // A fresh get per call means every activity instance triggers its own Provider request.
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  public static void injectMainUseCaseProvider(TwitLongerActivity instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
