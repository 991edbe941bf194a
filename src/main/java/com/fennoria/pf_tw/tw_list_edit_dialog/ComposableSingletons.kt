/*
 * Gives four fixed composable lambdas that each show one string resource as a Text. They are vals
 * of a nested object, so every caller reuses the same lambda instances.
 */
package com.fennoria.pf_tw.tw_list_edit_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holder of the composable lambdas used by the list edit dialog screen
 */
internal object ComposableSingletons {
    internal object TwListEditDialogFragmentScreenKt {
        /**
         * Label lambdas take no receiver and fit plain composable slots.
         */
        internal val listNameLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(
                    com.fennoria.public_resource.R.string.list_name_text
                )
            )
        }
        internal val listDescriptionLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(
                    com.fennoria.public_resource.R.string.list_description_text
                )
            )
        }
        /**
         * The RowScope receiver lets this lambda fill row-scoped content slots. Its text comes
         * from the common module's resources, while the other three use public_resource.
         */
        internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(com.fennoria.common.R.string.common_cancel)
            )
        }
        internal val saveButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(com.fennoria.public_resource.R.string.private_save_button)
            )
        }
    }
}
