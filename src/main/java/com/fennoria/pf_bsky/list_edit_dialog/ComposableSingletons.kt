/*
 * Holds four composable lambdas that each show one localized string: two plain labels for the list
 * name and description fields, and two button contents for cancel and save. As properties of an
 * object, each lambda is created once and reused.
 */
package com.fennoria.pf_bsky.list_edit_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletons {
    internal val listNameLabel: @Composable () -> Unit = {
        Text(stringResource(com.fennoria.public_resource.R.string.list_name_text))
    }

    internal val listDescriptionLabel: @Composable () -> Unit = {
        Text(stringResource(com.fennoria.public_resource.R.string.list_description_text))
    }

    /**
     * The RowScope receiver matches the content slot type of Material buttons, so these two can be
     * passed straight in as button content.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.fennoria.common.R.string.common_cancel))
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.fennoria.public_resource.R.string.private_save_button))
    }
}
