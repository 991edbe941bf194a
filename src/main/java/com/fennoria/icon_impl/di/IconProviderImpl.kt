/*
 * Backs IconProvider with the internal builder. Each call gets a new IconAlertDialogBuilderImpl,
 * so builders share nothing.
 */
package com.fennoria.icon_impl.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_impl.IconAlertDialogBuilderImpl

/**
 * Makes the icon dialog builders; holds no state.
 */
class IconProviderImpl : IconProvider {

    override fun createIconAlertDialogBuilder(context: Context): IconAlertDialogBuilder =
        IconAlertDialogBuilderImpl(context)
}
