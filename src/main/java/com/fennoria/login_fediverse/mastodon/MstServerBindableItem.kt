/*
 * Fills one row of the Mastodon server list from an instance entry each time the list binds it.
 * The item id passed to BindableItem comes from the entry's hashCode, so two rows with equal
 * entries share an id. Binding sets the card color for the current theme, the texts, a thumbnail
 * loaded by Coil, and a menu button that reports the row's index back through the callback.
 */
package com.fennoria.login_fediverse.mastodon

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View

import androidx.core.content.ContextCompat

import coil.Coil
import coil.request.ImageRequest

import com.fennoria.domain.Theme
import com.fennoria.login_fediverse.R
import com.fennoria.login_fediverse.databinding.ServerListItemBinding
import com.fennoria.shared_core.util.appendWith

import com.xwray.groupie.viewbinding.BindableItem

import jp.quasatro.util.toCommaSeparatedString

/**
 * A Mastodon server row: name, short description, user count (open registration noted) and
 * thumbnail; the menu button reports the row's index.
 */
data class MstServerBindableItem(
    val index: Int,
    val entry: MstInstanceEntry,
    val showMenuButton: Boolean,
    val onMenuButtonClicked: (index: Int) -> Unit,
) : BindableItem<ServerListItemBinding>(entry.hashCode().toLong()) {
    override fun getLayout() = R.layout.server_list_item

    @SuppressLint("SetTextI18n")
    override fun bind(viewBinding: ServerListItemBinding, position: Int) = with(viewBinding) {
        val context = root.context
        // The light or dark card color is chosen from the theme current at bind time, so a theme
        // change shows only on rows bound after it.
        cardView.setCardBackgroundColor(
            ContextCompat.getColor(
                context,
                if (Theme.currentTheme.isLightTheme) {
                    androidx.cardview.R.color.cardview_light_background
                } else {
                    androidx.cardview.R.color.cardview_dark_background
                }
            )
        )
        serverName.text = entry.name
        description.text = entry.info?.short_description ?: ""
        val message = SpannableStringBuilder()
        message.append(entry.users.toCommaSeparatedString + " users")
        // The open registration note is appended after the user count and drawn at 0.9 of the text
        // size.
        if (entry.openRegistrations) {
            message
                .appendWith(" (" + context.getString(com.fennoria.public_resource.R.string.open_registration) + ")")
                .relativeSize(0.9f)
        }
        totalUsers.text = message
        val thumbnailUrl = entry.thumbnail
        if (thumbnailUrl.isNullOrEmpty()) {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
            // thumbnails line up.
            icon.visibility = View.INVISIBLE
        } else {
            icon.visibility = View.VISIBLE
            Coil.imageLoader(icon.context).enqueue(
                ImageRequest.Builder(icon.context)
                    .data(thumbnailUrl)
                    .target(icon).build()
            )
        }

        if (showMenuButton) {
            menuButton.visibility = View.VISIBLE
            menuButton.setOnClickListener {
                onMenuButtonClicked(index)
            }
        } else {
            // GONE hides the button and frees its space; no click listener is set in this case.
            menuButton.visibility = View.GONE
        }
    }

    override fun initializeViewBinding(view: View) = ServerListItemBinding.bind(view)
}
