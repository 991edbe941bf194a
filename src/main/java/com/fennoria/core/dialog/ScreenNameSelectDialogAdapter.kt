/*
 * getView reuses rows through a ViewHolder kept in each view's tag and binds every view of the row
 * on each call, including visibility and click listeners, because a recycled row still shows the
 * previous user's state. The row layout is always list_row_screen_name_select; the resource passed
 * to the constructor only reaches ArrayAdapter. emojiHelper is injected through Koin and used only
 * when an emoji getter was given.
 */
package com.fennoria.core.dialog

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import coil.load
import coil.transform.CircleCropTransformation
import com.fennoria.core.R
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ThemeColor
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Rows of the user selection dialogs: the user's icon, name (custom emojis drawn through
 * emojiImageGetter) and "@fullAcct", with an optional button at the right of each row.
 */
class ScreenNameSelectDialogAdapter(
    context: Context,
    resource: Int,
    private val list: List<TPUserInfo>,
    private val emojiImageGetter: EmojiImageGetterWithRedrawLogic? = null,
    private val rightSubMenuIconOption: RightSubMenuIconOption? = null,
) : ArrayAdapter<TPUserInfo>(context, resource, list), KoinComponent {

    /**
     * The button shown at the right of each row; onClick gets the row's user.
     */
    class RightSubMenuIconOption(
        val icon: IconWithColor,
        val onClick: (TPUserInfo) -> Unit,
    )

    private val emojiHelper: EmojiHelper by inject()

    /**
     * The !! makes a row layout that lacks any of these ids fail with a NullPointerException when
     * the holder is built.
     */
    private class ViewHolder(view: View) {
        val thumbImage: ImageView = view.findViewById<ImageView>(R.id.thumb_image)!!
        val nameText: TextView = view.findViewById<TextView>(R.id.name_text)!!
        val screenNameText: TextView = view.findViewById<TextView>(R.id.screen_name_text)!!
        val rightSubMenuButton: ImageView = view.findViewById<ImageView>(R.id.right_sub_menu_button)!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a newly inflated row gets a holder, so the cast below relies on every recycled row
        // having come from this adapter.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_row_screen_name_select, parent, false).also {
            it.tag = ViewHolder(it)
        }
        val holder = view.tag as ViewHolder
        val info = list[position]

        // A copy of the name, so image spans for the custom emojis are added without touching
        // info.name; with no emoji getter it stays plain text.
        val name = SpannableStringBuilder(info.name)
        if (emojiImageGetter != null) {
            CoreEmojiUtil.replaceTPEmojiToImageSpan(name, emojiHelper, emojiImageGetter, info.emojis, EmojiSizeType.Name)
        }
        holder.nameText.text = name
        holder.nameText.textSize = FontSize.listTitleSize
        holder.nameText.setTextColor(ThemeColor.titleTextColor.value)

        // A fullAcct of someone shows as @someone.
        holder.screenNameText.text = "@" + info.fullAcct
        holder.screenNameText.textSize = FontSize.listTitleSize
        holder.screenNameText.setTextColor(ThemeColor.dateTextColor.value)

        val url = info.profileUrl
        // Without a profile URL the icon is hidden and takes no space.
        if (url != null) {
            holder.thumbImage.visibility = View.VISIBLE
            holder.thumbImage.load(url) {
                // The rounded setting is read at bind time, so a change shows only on rows bound
                // afterwards.
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        } else {
            holder.thumbImage.visibility = View.GONE
        }

        val option = rightSubMenuIconOption
        if (option != null) {
            holder.rightSubMenuButton.visibility = View.VISIBLE
            holder.rightSubMenuButton.setImageDrawable(option.icon.toDrawable(context))
            // The listener captures this row's user; the else branch clears it so a recycled row
            // can't call onClick with an earlier user.
            holder.rightSubMenuButton.setOnClickListener { option.onClick(info) }
        } else {
            holder.rightSubMenuButton.visibility = View.GONE
            holder.rightSubMenuButton.setOnClickListener(null)
        }
        return view
    }
}
