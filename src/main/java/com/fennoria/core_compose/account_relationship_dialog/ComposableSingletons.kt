/*
 * Keeps the OK button's content as one shared composable lambda, built once and reused. The lambda
 * shows the common OK string resource.
 */
package com.fennoria.core_compose.account_relationship_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.common.R

internal object ComposableSingletons {
  internal val okButtonContent: @Composable RowScope.() -> Unit = {
    val text = stringResource(R.string.common_ok)
    Text(
      text = text
    )
  }
}
