package com.fennoria.pf_fediverse.mst_list_edit_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.public_resource.R

// Shared composable lambdas used by the list edit dialog screen
internal object ComposableSingletons {
    // Label of the list name field
    private val listNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.list_name_text))
    }

    // Content of the cancel button
    private val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.fennoria.common.R.string.common_cancel))
    }

    // Content of the save button
    private val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.private_save_button))
    }

    /**
     * Returns the same stored lambda on every call, so the field label keeps one instance across
     * recompositions.
     */
    internal fun getListNameLabel(): @Composable () -> Unit {
        return listNameLabel
    }

    /**
     * The RowScope receiver lets this serve as button content. Every caller shares one instance.
     */
    internal fun getCancelButtonContent(): @Composable RowScope.() -> Unit {
        return cancelButtonContent
    }

    /**
     * The text is resolved through stringResource when composed, so it follows the current locale.
     */
    internal fun getSaveButtonContent(): @Composable RowScope.() -> Unit {
        return saveButtonContent
    }
}
