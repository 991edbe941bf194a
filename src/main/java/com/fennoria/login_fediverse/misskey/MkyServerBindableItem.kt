/*
 * Renders one Misskey server as a Groupie list row. bind fills a themed card with the server's
 * name, domain and description. It also shows a user count with an optional open-registration note
 * and an icon loaded by Coil. An optional menu button reports the item's index back to its owner.
 */
package com.fennoria.login_fediverse.misskey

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
 * The stable item id comes from the node's hashCode, so two items whose nodes hash alike share an
 * id.
 */
data class MkyServerBindableItem(
    val index: Int,
    val node: MkyServerNode,
    val showMenuButton: Boolean,
    val onMenuButtonClicked: (index: Int) -> Unit,
) : BindableItem<ServerListItemBinding>(node.hashCode().toLong()) {
    override fun getLayout() = R.layout.server_list_item // xmlレイアウトを指定

    // layout.xmlのidのバインド、コーディング時の型安全性などを確保する
    @SuppressLint("SetTextI18n")
    override fun bind(viewBinding: ServerListItemBinding, position: Int) = with(viewBinding) {
        val context = root.context
        // Picks the cardview library's light or dark background from the current theme on every
        // bind.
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
        serverName.text = node.name
        // A null metaDescription leaves just the domain followed by a newline.
        description.text = node.domain + "\n" + (node.metaDescription ?: "")
        val message = SpannableStringBuilder()
        message.append(node.totalUsers.toCommaSeparatedString + " users")
        // Only servers with signup open get the localized suffix, which is shrunk with
        // relativeSize(0.9f).
        if (node.signup) {
            message
                .appendWith(" (" + context.getString(com.fennoria.public_resource.R.string.open_registration) + ")")
                .relativeSize(0.9f)
        }
        totalUsers.text = message
        val nodeImageUrl = node.metaImage
        // A null or empty URL hides the icon with INVISIBLE, which keeps its layout space;
        // otherwise Coil loads the image asynchronously into the view.
        if (nodeImageUrl == null || nodeImageUrl.isEmpty()) {
            icon.visibility = View.INVISIBLE
        } else {
            icon.visibility = View.VISIBLE
            Coil.imageLoader(icon.context).enqueue(
                ImageRequest.Builder(icon.context)
                    .data(node.metaImage)
                    .target(icon).build()
            )
        }

        if (showMenuButton) {
            menuButton.visibility = View.VISIBLE
            menuButton.setOnClickListener {
                // The callback gets the index field, not the position at bind time.
                onMenuButtonClicked(index)
            }
        } else {
            // GONE, unlike the icon's INVISIBLE, removes the button from the layout entirely.
            menuButton.visibility = View.GONE
        }
    }

    // 必須の関数。Group/Secionが利用する際に必要
    override fun initializeViewBinding(view: View) = ServerListItemBinding.bind(view)
}
