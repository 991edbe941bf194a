package com.fennoria.pf_bsky.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the OK button in BsProfileFragmentScreen.kt
 */
internal val okButtonContent: @Composable RowScope.() -> Unit = {
    Text("OK")
}
