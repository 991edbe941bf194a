/*
 * Defines the detail button's label for the remote message area as a reusable composable lambda.
 */
package com.fennoria.login.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.public_resource.R

/**
 * Centered text at 11sp in the app's font family, with a RowScope receiver so it fits a button's
 * content slot.
 */
internal val detailButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.detail),
        modifier = Modifier,
        textAlign = TextAlign.Center,
        style = TextStyle(fontSize = 11.sp, fontFamily = TPComposeFontProvider.myFontFamily)
    )
}
