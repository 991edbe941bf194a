/*
 * Shows ReviewDialogScreen with a new ReviewDialogViewModel and a close handler that does nothing.
 */
package com.fennoria.review

import androidx.compose.runtime.Composable

@Composable
fun ReviewDialogScreenContent() {
    val viewModel = ReviewDialogViewModel()
    ReviewDialogScreen(
        viewModel = viewModel,
        onCloseButtonClick = {},
    )
}
