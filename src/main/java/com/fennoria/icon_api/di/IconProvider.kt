package com.fennoria.icon_api.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder

/**
 * Creates the icon dialog builders.
 */
interface IconProvider {

    fun createIconAlertDialogBuilder(context: Context): IconAlertDialogBuilder
}
