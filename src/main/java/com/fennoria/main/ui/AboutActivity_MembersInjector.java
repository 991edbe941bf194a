/*
 * Sets the mainUseCaseProvider field of an AboutActivity for Dagger. The constructor or create
 * stores the Provider, and injectMembers reads one value from it and hands it to the static
 * setter.
 */
package com.fennoria.main.ui;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AboutActivity_MembersInjector implements MembersInjector<AboutActivity> {
  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public AboutActivity_MembersInjector(Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  public static MembersInjector<AboutActivity> create(
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    return new AboutActivity_MembersInjector(mainUseCaseProvider);
  }

  @Override
  public void injectMembers(AboutActivity instance) {
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  /**
   * Public and static, so a caller can set the field directly without a Provider or an injector
   * instance.
   */
  public static void injectMainUseCaseProvider(AboutActivity instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
