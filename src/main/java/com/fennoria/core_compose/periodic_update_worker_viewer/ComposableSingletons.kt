/*
 * Keeps the close button's content as one shared composable lambda. It shows the
 * close_oauth_activity string from the public resource module.
 */
package com.fennoria.core_compose.periodic_update_worker_viewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.public_resource.R

internal object ComposableSingletons {
  internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    val text = stringResource(R.string.close_oauth_activity)
    Text(
      text = text
    )
  }
}
