/*
 * Supplies the icon provider by constructing a new IconProviderImpl per call.
 */
package com.fennoria.di;

import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.icon_impl.di.IconProviderImpl;

public final class IconModule {

    public final IconProvider provideProvider() {
        return new IconProviderImpl();
    }
}
