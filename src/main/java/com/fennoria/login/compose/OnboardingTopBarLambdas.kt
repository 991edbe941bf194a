/*
 * Composable lambdas for the onboarding top bar, kept as top-level values so the same instances
 * are reused: the overflow icon and the settings menu item's label.
 */
package com.fennoria.login.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.public_resource.R

// region: Lambda functions for Onboarding: OnboardingTopBar
internal val moreOptionsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "More options")
}
/**
 * The RowScope receiver lets this be passed directly as a menu item's content slot.
 */
internal val configMenuItemText: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.menu_config))
}
// endregion
