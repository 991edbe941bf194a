/*
 * Binds the shared API interfaces to concrete classes, and each provide method returns a new
 * object per call. ActivityProviderFullImpl and FragmentProviderFullImpl have no import, so they
 * come from this package.
 */
package com.fennoria.di;

import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.FragmentProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.shared_impl.SharedUtilProviderImpl;

public final class SharedModule {
    public final ActivityProvider provideActivityProvider() {
        return new ActivityProviderFullImpl();
    }

    public final FragmentProvider provideFragmentProvider() {
        return new FragmentProviderFullImpl();
    }

    public final SharedUtilProvider provideSharedUtilProvider() {
        return new SharedUtilProviderImpl();
    }
}
