/*
 * Builds the rows of an emoji reaction list from EmojiReactionItem entries. getView inflates
 * list_row_emoji_reactions or reuses a recycled row, keeps the looked-up views in a ViewHolder
 * stored in the row's tag, and passes them to render. render draws an image reaction through Coil,
 * using the app's animation loader or the static URL depending on config, and draws other
 * reactions as enlarged text. It then adds the count and wires the item's click and submenu
 * callbacks. Since rows are recycled, render sets visibility, margin and image width on every path
 * so that values from an earlier position are overwritten.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.fennoria.core.R as CoreResources
import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.toDrawable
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
 * The same list goes to ArrayAdapter and is indexed directly in getView. KoinComponent is what
 * lets emojiHelper be injected.
 */
class EmojiReactionDialogAdapter(private val mContext: Context, resource: Int,
                                 private val items: List<EmojiReactionItem>,
                                 private val logger: MyLogger,
                                 private val mImageGetter: Html.ImageGetter
) : ArrayAdapter<EmojiReactionItem?>(mContext,
        resource, items), KoinComponent {
    /**
     * Assigned once in init from the context's layout inflater service.
     */
    private val inflater: LayoutInflater
    private val emojiHelper: EmojiHelper by inject()

    /**
     * Caches a row's views so that reused rows skip findViewById. defaultEmojiImageWidth keeps the
     * layout's original image width, so a row resized for one reaction can be reset for the next.
     */
    class ViewHolder {
        lateinit var subMenuImageButton: ImageButton
        lateinit var emojiText: TextView
        lateinit var emojiImage: ImageView
        lateinit var leftCheckMark: ImageView
        lateinit var leftDummySpacer: View
        lateinit var rightDummySpacer: View
        lateinit var emojiLinearLayout: LinearLayout
        var defaultEmojiImageWidth = 0
    }

    /**
     * Fills one row in a fixed order: image or name, then count, centre alignment, click
     * listeners, check mark and submenu icon.
     */
    @SuppressLint("SetTextI18n")
    private fun render(position: Int, v: ViewHolder, item: EmojiReactionItem, view: View) {
        val emojiReaction = item.emojiReaction
        logger.dd {
            "$position: ${emojiReaction.name}(${emojiReaction.domain}) " +
                    "[${emojiReaction.url}] (${emojiReaction.width}x${emojiReaction.height})"
        }

        // リアクション種類の表示
        val builder = SpannableStringBuilder()
        // A non-null url selects the image path, and the builder then holds only the count text.
        val fixedUrl = emojiReaction.url
        if (fixedUrl != null) {
            v.emojiImage.visibility = VISIBLE
            // 画像ありの絵文字の表示位置調整
            v.emojiText.layoutParams = (v.emojiText.layoutParams as LinearLayout.LayoutParams).apply {
                // Shifts the text left by 32dp toward the image; the text branch sets this back to
                // 0.
                leftMargin = -TkUtil.dipToPixel(mContext, 32)
            }
            val width = emojiReaction.width
            val height = emojiReaction.height
            if (width != null && height != null) {
                // ImageView の幅を変更して、元画像の縦横比・大きさになるようにする
                v.emojiImage.layoutParams = v.emojiImage.layoutParams.apply {
                    // Keeps the emoji's aspect ratio at the view's current height. For example, a
                    // height of 64 px and a 200x100 emoji give 64 * 200 / 100 = 128 px.
                    this.width = (this.height.toFloat() * width / height).toInt()
                }
            } else {
                v.emojiImage.layoutParams = v.emojiImage.layoutParams.apply {
                    // Restores the width captured in getView, which undoes a resize made for
                    // another reaction on this recycled row.
                    this.width = v.defaultEmojiImageWidth
                }
            }

            // 絵文字のロード
            if (TPConfig.enableAnimationEmoji.value) {
                // アニメーション ON

                val imageLoader = (context.applicationContext as AppBaseInterface).imageLoaderForAnimation
                // This requires the application object to implement AppBaseInterface, because the
                // cast above is unchecked.
                imageLoader.enqueue(
                    ImageRequest.Builder(v.emojiImage.context)
                        .data(fixedUrl)
                        .target(v.emojiImage)
                        .build()
                )
            } else {
                // 静止画像を表示する
                val staticUrl = emojiReaction.staticUrl
                // The static path loads staticUrl with Coil's default loader into the same
                // ImageView.
                Coil.imageLoader(v.emojiImage.context).enqueue(
                    ImageRequest.Builder(v.emojiImage.context)
                        .data(staticUrl)
                        .target(v.emojiImage)
                        .build()
                )
            }
        } else {
            // With no url, the reaction name itself is the visible emoji, drawn at 1.5x size.
            v.emojiImage.visibility = GONE
            builder.apply {
                appendWith(emojiReaction.name).relativeSize(1.5f)
            }.let {
                (mImageGetter as? EmojiImageGetterBase)?.emojiCustomZoomRate = 2.0f // 強制的に大きく表示する
                // Lets emoji characters in the builder be swapped for Twitter-style image spans
                // when that option is enabled.
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(it, emojiHelper, mImageGetter)
            }
            // 画像ありの絵文字の表示位置調整を戻す
            v.emojiText.layoutParams = (v.emojiText.layoutParams as LinearLayout.LayoutParams).apply {
                leftMargin = 0
            }
        }

        // count
        builder.appendWith("${emojiReaction.count} ").relativeSize(0.8f)
        // The centre alignment spans the whole builder, so the name and the count are centred
        // together.
        SpannableRange(builder, 0, builder.length).apply(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER))

        run {
            v.emojiText.text = builder
        }

        // クリックしたときのアクションを設定
        v.emojiLinearLayout.setOnClickListener { item.clickAction(emojiReaction) }

        // me 設定に応じて左側のアイコン表示を切り替え
        v.leftCheckMark.setImageDrawable(TPIcons.checkIconWithDefaultColor.toDrawable(context))
        // Comparing with true treats a null me as not reacted. INVISIBLE keeps the mark's space,
        // so rows stay aligned.
        if (emojiReaction.me == true) {
            v.leftCheckMark.visibility = VISIBLE
        } else {
            v.leftCheckMark.visibility = INVISIBLE
        }

        // サブメニューボタン
        v.subMenuImageButton.setImageDrawable(
            IconWithColor(TPIcons.listIcon, Theme.currentTheme.mySelectDialogItemRightIconColor)
                .toDrawable(context)
        )
        // Both callbacks receive this row's reaction, so a recycled row never calls back with a
        // stale one.
        v.subMenuImageButton.setOnClickListener { item.subMenuClickAction(emojiReaction) }

        // These values are raw pixels, not dp.
        view.setPadding(0, 2, 0, 2)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolder
        // Inflated with a null parent. Each !! throws if the layout lacks one of the ids.
        if (convertView == null) {
            v = inflater.inflate(CoreResources.layout.list_row_emoji_reactions, null)
            holder = ViewHolder()
            holder.leftCheckMark = v.findViewById<ImageView>(CoreResources.id.left_check_mark)!!
            holder.emojiImage = v.findViewById<ImageView>(CoreResources.id.emoji_image)!!
            // Read before any render call changes the width, so it holds the layout's value.
            holder.defaultEmojiImageWidth = holder.emojiImage.layoutParams.width
            holder.emojiText = v.findViewById<TextView>(CoreResources.id.emoji_text)!!
            holder.emojiLinearLayout = v.findViewById<LinearLayout>(CoreResources.id.emoji_linear_layout)!!
            holder.subMenuImageButton = v.findViewById<ImageButton>(android.R.id.icon1)!!
            holder.leftDummySpacer = v.findViewById<View>(CoreResources.id.leftDummySpacer)!!
            holder.rightDummySpacer = v.findViewById<View>(CoreResources.id.rightDummySpacer)!!
            v.tag = holder
        } else {
            v = convertView
            // A reused row carries the holder that was stored in its tag when it was first
            // inflated.
            holder = v.tag as ViewHolder
        }

        val item = items[position]
        render(position, holder, item, v)
        return v
    }

    init {
        inflater = mContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
