/*
 * Dagger members injector for BottomToolbarConfigFragment that assigns its iconProvider and
 * sharedUtilProvider fields. injectMembers takes one value from each held provider, icon first.
 * The two static inject methods each set a single field from a value the caller already holds.
 */
package com.fennoria.config.ui;

import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BottomToolbarConfigFragment_MembersInjector implements MembersInjector<BottomToolbarConfigFragment> {
	public final Provider<IconProvider> iconProvider;

	public final Provider<SharedUtilProvider> sharedUtilProvider;

	public BottomToolbarConfigFragment_MembersInjector(Provider<IconProvider> iconProvider,
														Provider<SharedUtilProvider> sharedUtilProvider) {
		this.iconProvider = iconProvider;
		this.sharedUtilProvider = sharedUtilProvider;
	}

	public static MembersInjector<BottomToolbarConfigFragment> create(Provider<IconProvider> iconProvider,
																	  Provider<SharedUtilProvider> sharedUtilProvider) {
		return new BottomToolbarConfigFragment_MembersInjector(iconProvider, sharedUtilProvider);
	}

	@Override
	public void injectMembers(BottomToolbarConfigFragment instance) {
		// Unlike the advanced settings injector, this one assigns the icon field directly and does
		// not go through the base class injector.
		instance.iconProvider = iconProvider.get();
		instance.sharedUtilProvider = sharedUtilProvider.get();
	}

	public static void injectIconProvider(BottomToolbarConfigFragment instance, IconProvider iconProvider) {
		instance.iconProvider = iconProvider;
	}

	public static void injectSharedUtilProvider(BottomToolbarConfigFragment instance, SharedUtilProvider sharedUtilProvider) {
		instance.sharedUtilProvider = sharedUtilProvider;
	}
}
