/*
 * A Preference whose row hosts Compose content. It swaps in a layout holding a ComposeView, and on
 * every bind it sets the supplied content into that view, wrapped in MaterialTheme built from the
 * app's current theme.
 */
package com.fennoria.config_impl.ui

import android.content.Context
import android.util.AttributeSet
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.fennoria.config_impl.R
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.Theme

internal class ComposePreference(
    context: Context,
    attrs: AttributeSet? = null,
    val content: @Composable () -> Unit
) : Preference(context, attrs) {

    init {
        layoutResource = R.layout.preference_compose
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Safe cast: if the layout has no compose_view, or that view is not a ComposeView, the row
        // binds with no content.
        val composeView = holder.findViewById(R.id.compose_view) as? ComposeView
        composeView?.setContent {
            // The theme is read on each bind, so a rebind picks up a changed theme.
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                content()
            }
        }
    }
}
