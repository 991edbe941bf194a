/*
 * Dagger members injector that fills a RelationshipLoadTask's mainUseCaseProvider field. create
 * wraps a Provider. injectMembers obtains one value from it per call and passes it to the static
 * injectMainUseCaseProvider, which only assigns the field and can be used without an injector
 * instance.
 */
package com.fennoria.profile_fragment_impl.usecase;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RelationshipLoadTask_MembersInjector implements MembersInjector<RelationshipLoadTask> {
  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public RelationshipLoadTask_MembersInjector(
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  public static MembersInjector<RelationshipLoadTask> create(
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    return new RelationshipLoadTask_MembersInjector(mainUseCaseProvider);
  }

  @Override
  public void injectMembers(RelationshipLoadTask instance) {
    // A fresh get() per injection; whether tasks share the same MainUseCaseProvider depends on the
    // provider's scope.
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  public static void injectMainUseCaseProvider(RelationshipLoadTask instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
