/*
 * Dagger members injector for AdvancedSettingsFragment that fills two fields: the icon provider
 * handled by the base fragment's injector and the fragment's own databaseRepository. create takes
 * the two providers in a fixed order, icon first, and injectMembers reads each provider once per
 * call.
 */
package com.fennoria.config.ui;

import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.icon_api.di.IconProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdvancedSettingsFragment_MembersInjector implements MembersInjector<AdvancedSettingsFragment> {
	public final Provider<DatabaseRepository> databaseRepositoryProvider;

	public final Provider<IconProvider> iconProvider;

	public AdvancedSettingsFragment_MembersInjector(Provider<IconProvider> iconProvider,
													Provider<DatabaseRepository> databaseRepositoryProvider) {
		this.iconProvider = iconProvider;
		this.databaseRepositoryProvider = databaseRepositoryProvider;
	}

	public static MembersInjector<AdvancedSettingsFragment> create(Provider<IconProvider> iconProvider,
																   Provider<DatabaseRepository> databaseRepositoryProvider) {
		return new AdvancedSettingsFragment_MembersInjector(iconProvider, databaseRepositoryProvider);
	}

	@Override
	public void injectMembers(AdvancedSettingsFragment instance) {
		// The inherited field is set through the base class injector's static helper, so that
		// injector's rule is reused, and it is filled before the subclass's own field.
		ConfigFragmentBase_MembersInjector.injectIconProvider(instance, iconProvider.get());
		instance.databaseRepository = databaseRepositoryProvider.get();
	}

	public static void injectDatabaseRepository(AdvancedSettingsFragment instance, DatabaseRepository databaseRepository) {
		instance.databaseRepository = databaseRepository;
	}
}
