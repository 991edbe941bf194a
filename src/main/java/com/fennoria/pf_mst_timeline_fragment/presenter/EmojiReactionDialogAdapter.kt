/*
 * Renders each EmojiReactionItem as one dialog row. A reaction with a URL is shown as an image
 * loaded through Coil, with its count text pulled left over it; a reaction without one is shown as
 * enlarged text run through CoreEmojiUtil with the supplied image getter. getView inflates a row
 * or reuses a recycled one with its cached ViewHolder, then render rewrites every varying
 * property, because a reused row still carries the previous item's state. Row taps and sub-menu
 * taps are forwarded to the item's own lambdas.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.imageLoader
import coil.request.ImageRequest

import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SpannableRange
import com.fennoria.shared_core.util.appendWith

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import mastodon4j.api.entity.EmojiReaction

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The same items list is passed to ArrayAdapter and indexed directly in getView, so both must see
 * the same contents.
 */
class EmojiReactionDialogAdapter(
    private val mContext: Context,
    resource: Int,
    private val items: List<EmojiReactionItem>,
    private val logger: MyLogger,
    private val mImageGetter: Html.ImageGetter
) : ArrayAdapter<EmojiReactionItem>(mContext, resource, items), KoinComponent {

    private val inflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Caches the row's child views in the row's tag so findViewById runs only when a row is
     * inflated.
     */
    class ViewHolder {
        lateinit var leftCheckMark: ImageView
        lateinit var emojiImage: ImageView
        lateinit var emojiText: TextView
        lateinit var emojiLinearLayout: LinearLayout
        lateinit var subMenuImageButton: ImageButton
        lateinit var leftDummySpacer: View
        lateinit var rightDummySpacer: View
        /**
         * Captured from the layout when the row is inflated, so a recycled row whose width was
         * recomputed for one emoji can be restored for an emoji without dimensions.
         */
        var defaultEmojiImageWidth = 0
    }

    private val emojiHelper: EmojiHelper by inject()

    @SuppressLint("SetTextI18n")
    private fun render(position: Int, holder: ViewHolder, emojiReactionItem: EmojiReactionItem, row: View?) {
        val emojiReaction = emojiReactionItem.emojiReaction
        logger.dd("$position: ${emojiReaction.name}(${emojiReaction.domain}) [${emojiReaction.url}] (${emojiReaction.width}x${emojiReaction.height})")
        val ssb = SpannableStringBuilder()

        // Custom emoji (with url) is shown as an image, others as text
        val url = emojiReaction.url
        if (url != null) {
            holder.emojiImage.visibility = View.VISIBLE

            // Overlap the count text with the image
            val emojiLinearLayoutParams = (holder.emojiText.layoutParams as LinearLayout.LayoutParams).apply {
                // A negative 32dp left margin pulls the count text back over the image instead of
                // beside it.
                this.leftMargin = -TkUtil.dipToPixel(mContext, 32)
            }
            holder.emojiText.layoutParams = emojiLinearLayoutParams

            // Keep the aspect ratio of the emoji image
            if (emojiReaction.width != null && emojiReaction.height != null) {
                val layoutParams = holder.emojiImage.layoutParams
                // Width follows the emoji's ratio at the layout's fixed height; for example, a
                // height of 48px and a 100x50 emoji give 48 * 100 / 50 = 96px.
                layoutParams.width =
                    (layoutParams.height.toFloat() * emojiReaction.width!!.toFloat() / emojiReaction.height!!.toFloat()).toInt()
                holder.emojiImage.layoutParams = layoutParams
            } else {
                val layoutParams = holder.emojiImage.layoutParams
                layoutParams.width = holder.defaultEmojiImageWidth
                holder.emojiImage.layoutParams = layoutParams
            }

            // The setting picks the loader: the application's animation loader with url, or the
            // default Coil loader with staticUrl.
            if (TPConfig.enableAnimationEmoji.value) {
                // Animated image from url
                (context.applicationContext as AppBaseInterface).imageLoaderForAnimation
                    .enqueue(
                        ImageRequest.Builder(holder.emojiImage.context)
                            .data(url)
                            .target(holder.emojiImage)
                            .build()
                    )
            } else {
                // Static image from static url
                holder.emojiImage.context.imageLoader
                    .enqueue(
                        ImageRequest.Builder(holder.emojiImage.context)
                            .data(emojiReaction.staticUrl)
                            .target(holder.emojiImage)
                            .build()
                    )
            }
        } else {
            // GONE rather than INVISIBLE so the hidden image takes no width and the text sits
            // alone.
            holder.emojiImage.visibility = View.GONE

            ssb.appendWith(emojiReaction.name).relativeSize(1.5f)

            // The zoom rate is set only when the getter is an EmojiImageGetterBase; it stays on
            // that shared getter for later rows.
            val emojiImageGetterBase = mImageGetter as? EmojiImageGetterBase
            emojiImageGetterBase?.setEmojiCustomZoomRate(2.0f)

            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, mImageGetter)

            val emojiLinearLayoutParams = (holder.emojiText.layoutParams as LinearLayout.LayoutParams).apply {
                // Resets the margin, because a recycled row may still hold the -32dp overlap from
                // the image branch.
                this.leftMargin = 0
            }
            holder.emojiText.layoutParams = emojiLinearLayoutParams
        }

        // Reaction count
        ssb.appendWith(emojiReaction.count.toString() + " ").relativeSize(0.8f)

        // Centering covers the whole builder, that is the emoji text and the count together.
        SpannableRange(ssb, 0, ssb.length).apply(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER))

        holder.emojiText.text = ssb
        holder.emojiLinearLayout.setOnClickListener {
            emojiReactionItem.clickAction(emojiReaction)
        }

        holder.leftCheckMark.setImageDrawable(TPIcons.checkIconWithDefaultColor.toDrawable(context!!))

        // Check mark for my own reaction
        if (emojiReaction.me == true) {
            holder.leftCheckMark.visibility = View.VISIBLE
        } else {
            holder.leftCheckMark.visibility = View.INVISIBLE
        }
        holder.subMenuImageButton.setImageDrawable(
            IconWithColor(
                TPIcons.listIcon,
                Theme.currentTheme.mySelectDialogItemRightIconColor,
            ).toDrawable(context!!)
        )
        holder.subMenuImageButton.setOnClickListener {
            emojiReactionItem.subMenuClickAction(emojiReaction)
        }

        // The padding values are raw pixels, not dp.
        row!!.setPadding(0, 2, 0, 2)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var row: View
        lateinit var holder: ViewHolder

        // A null convertView means there is no recycled row, so one is inflated and its holder
        // built; otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_row_emoji_reactions, null)

            holder = ViewHolder()
            holder.leftCheckMark = row.findViewById(R.id.left_check_mark)
            holder.emojiImage = row.findViewById(R.id.emoji_image)
            // Read before render can change the width, so it is the layout's own value.
            holder.defaultEmojiImageWidth = holder.emojiImage.layoutParams.width
            holder.emojiText = row.findViewById(R.id.emoji_text)
            holder.emojiLinearLayout = row.findViewById(R.id.emoji_linear_layout)
            holder.subMenuImageButton = row.findViewById(android.R.id.icon1)
            holder.leftDummySpacer = row.findViewById(R.id.leftDummySpacer)
            holder.rightDummySpacer = row.findViewById(R.id.rightDummySpacer)

            row.tag = holder
        } else {
            row = convertView
            holder = convertView.tag as ViewHolder
        }

        // Runs for new and recycled rows alike, so every property set in render is overwritten for
        // the current item.
        render(position, holder, items[position], row)

        return row
    }
}
