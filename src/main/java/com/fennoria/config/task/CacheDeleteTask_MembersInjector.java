/*
 * Dagger members injector for CacheDeleteTask. injectMembers copies one value from the held
 * provider into the task's mainUseCaseProvider field, and injectMainUseCaseProvider assigns a
 * value the caller supplies.
 */
package com.fennoria.config.task;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CacheDeleteTask_MembersInjector implements MembersInjector<CacheDeleteTask> {
	public final Provider<MainUseCaseProvider> mainUseCaseProvider;

	public CacheDeleteTask_MembersInjector(Provider<MainUseCaseProvider> mainUseCaseProvider) {
		this.mainUseCaseProvider = mainUseCaseProvider;
	}

	public static MembersInjector<CacheDeleteTask> create(Provider<MainUseCaseProvider> mainUseCaseProvider) {
		return new CacheDeleteTask_MembersInjector(mainUseCaseProvider);
	}

	@Override
	public void injectMembers(CacheDeleteTask instance) {
		// After this runs, the task's getMainUseCaseProvider no longer throws.
		instance.mainUseCaseProvider = mainUseCaseProvider.get();
	}

	public static void injectMainUseCaseProvider(CacheDeleteTask instance, MainUseCaseProvider mainUseCaseProvider) {
		instance.mainUseCaseProvider = mainUseCaseProvider;
	}
}
