/*
 * Gives a PaneFragmentPagerAdapterImpl its CreateFragmentByPaneTypeUseCase under Dagger's
 * MembersInjector contract. The Provider is held from construction, and injectMembers resolves it
 * once per call and passes the result to the static setter, which writes the adapter's field.
 */
package com.fennoria.main.ui.adapter;

import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PaneFragmentPagerAdapterImpl_MembersInjector implements MembersInjector<PaneFragmentPagerAdapterImpl> {
  public final Provider<CreateFragmentByPaneTypeUseCase> createFragmentByPaneTypeUseCaseProvider;

  public PaneFragmentPagerAdapterImpl_MembersInjector(
      Provider<CreateFragmentByPaneTypeUseCase> createFragmentByPaneTypeUseCaseProvider) {
    this.createFragmentByPaneTypeUseCaseProvider = createFragmentByPaneTypeUseCaseProvider;
  }

  public static MembersInjector<PaneFragmentPagerAdapterImpl> create(
      Provider<CreateFragmentByPaneTypeUseCase> createFragmentByPaneTypeUseCaseProvider) {
    return new PaneFragmentPagerAdapterImpl_MembersInjector(createFragmentByPaneTypeUseCaseProvider);
  }

  @Override
  public void injectMembers(PaneFragmentPagerAdapterImpl instance) {
    // The Provider is asked on each call rather than at construction, so no value is fetched until
    // an adapter is actually injected.
    injectCreateFragmentByPaneTypeUseCase(instance, createFragmentByPaneTypeUseCaseProvider.get());
  }

  /**
   * Takes the resolved use case, not its Provider, and assigns it unchecked.
   */
  public static void injectCreateFragmentByPaneTypeUseCase(PaneFragmentPagerAdapterImpl instance,
      CreateFragmentByPaneTypeUseCase createFragmentByPaneTypeUseCase) {
    instance.createFragmentByPaneTypeUseCase = createFragmentByPaneTypeUseCase;
  }
}
