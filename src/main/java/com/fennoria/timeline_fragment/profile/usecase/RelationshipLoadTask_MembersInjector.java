/*
 * Puts a MainUseCaseProvider into the public field of a RelationshipLoadTask. injectMembers takes
 * a value from the held Provider on each call and passes it to the static
 * injectMainUseCaseProvider, which can also be called directly with a ready value; create builds
 * the injector.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import d.MembersInjector;

import g.a.Provider;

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
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  public static void injectMainUseCaseProvider(RelationshipLoadTask instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
