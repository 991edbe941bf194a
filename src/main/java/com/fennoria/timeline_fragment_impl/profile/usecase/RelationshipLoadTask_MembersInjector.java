/*
 * Dagger members injector for RelationshipLoadTask. It holds a provider of MainUseCaseProvider,
 * and injectMembers pulls one instance from it and assigns it to the task's mainUseCaseProvider
 * field. The static create and injectMainUseCaseProvider methods let callers build the injector or
 * set the field directly.
 */
package com.fennoria.timeline_fragment_impl.profile.usecase;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RelationshipLoadTask_MembersInjector implements MembersInjector<RelationshipLoadTask> {
  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public RelationshipLoadTask_MembersInjector(Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  public static MembersInjector<RelationshipLoadTask> create(
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    return new RelationshipLoadTask_MembersInjector(mainUseCaseProvider);
  }

  @Override
  public void injectMembers(RelationshipLoadTask instance) {
    // The provider is queried anew on each injection, so each task gets whatever instance the
    // provider returns at that moment.
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  public static void injectMainUseCaseProvider(RelationshipLoadTask instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
