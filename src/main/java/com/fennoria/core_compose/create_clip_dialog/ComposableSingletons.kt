/*
 * Holds the Compose lambdas for the clip dialog's field labels and button contents as object
 * fields. Each is therefore created once, and the same instance is passed on every recomposition.
 * Each one shows a single string resource as Text.
 */
package com.fennoria.core_compose.create_clip_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.core_compose.R

/**
 * A collection of composable singletons for [CreateClipDialogFragmentScreen].
 */
object ComposableSingletons {
    /**
     * The label lambdas take no receiver, and stringResource resolves at composition time, so the
     * text follows the current configuration.
     */
    internal val clipNameLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.clip_name),
        )
    }

    internal val clipDescriptionLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.clip_description),
        )
    }

    // Content of the cancel button
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.common_cancel),
        )
    }

    // Content of the OK button
    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.common_ok),
        )
    }
}
