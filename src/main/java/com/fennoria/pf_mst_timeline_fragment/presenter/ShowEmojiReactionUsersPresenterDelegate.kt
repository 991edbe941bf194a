/*
 * Shows a dialog that lists the accounts behind one emoji reaction, with a header that shows the
 * reaction itself. showEmojiReactionedUsersDialog turns each Account into a UserInfo row for
 * ScreenNameSelectDialogAdapter and limits the list height to fit the screen. It then fills the
 * header through prepareEmojiReaction and passes the position of a tapped row to the caller's
 * clickAction. prepareEmojiReaction shows the emoji as an image when the reaction has a url, and
 * otherwise as text. Both use EmojiImageGetterWithRedrawLogic, whose callback redraws the list or
 * the text.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import coil.imageLoader
import coil.request.ImageRequest
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.model.UserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.TPConfig
import java.util.LinkedList
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.EmojiReaction
import org.koin.android.ext.android.inject

class ShowEmojiReactionUsersPresenterDelegate(
    private val f: TimelineFragment
) {
    private val logger = f.logger

    /**
     * Lazy Koin injection through the fragment, so it is resolved on first use, which happens only
     * in the text branch of prepareEmojiReaction.
     */
    private val emojiHelper: EmojiHelper by f.inject()

    fun showEmojiReactionedUsersDialog(
        e: EmojiReaction,
        context: Context,
        users: List<Account>,
        clickAction: (screenPosition: Int) -> Unit
    ) {
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_emoji_reaction_users, null)

        // Rows are added in the same order as users. Every row gets the single timestamp taken
        // before the loop.
        val adapterItems = LinkedList<UserInfo>()
        val now = System.currentTimeMillis()
        users.forEach {
            val item = UserInfo()
            item.userId = it.id
            item.screenName = ScreenName(it.acct)
            item.name = getDisplayNameOrUserName(it)
            item.emojis = it.emojis.map { emoji -> emoji.toTPEmoji }
            item.profileUrl = it.avatar
            item.lastMentionedAt = 0 // no used
            item.createdAt = now
            item.updatedAt = now
            adapterItems.add(item)
        }
        // lateinit lets the redraw callback refer to the adapter before the constructor returns.
        // The callback only runs later, after an emoji image loads, by which time adapter is
        // assigned.
        lateinit var adapter: ScreenNameSelectDialogAdapter
        adapter = ScreenNameSelectDialogAdapter(
            context,
            android.R.layout.simple_list_item_1,
            adapterItems,
            EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
                adapter.notifyDataSetChanged()
            }
        )
        val listView = view.findViewById<MyDialogListView>(R.id.list)
        listView.adapter = adapter

        // displayHeightに合わせて高さを調整
        val displaySize = DisplayUtil.getApplicationAreaSize(context)
        val otherAreaHeight = TkUtil.dipToPixel(context, 160)
        // Example with a density factor of 2: 160dp is 320 px and 56dp is 112 px. A 2000 px tall
        // area gives 1600 - 320 = 1280 px, and integer division gives 1280 / 112 = 11 rows.
        val availableHeight = ((displaySize.y * 0.8f) - otherAreaHeight).toInt()
        val heightPixel = TkUtil.dipToPixel(context, 56)
        val maxCount = availableHeight / heightPixel
        logger.dd("maxCount: $maxCount, availableHeight: $availableHeight, displayHeight: ${displaySize.y}")
        // With the numbers above, 11 or more users fix the list at 1232 px. A shorter list keeps
        // the height from the layout.
        if (adapter.count >= maxCount) {
            listView.layoutParams.height = heightPixel * maxCount
            // Assigning the params back makes the view apply the new height. Changing the field
            // alone does not request a layout.
            listView.layoutParams = listView.layoutParams // apply
        }

        prepareEmojiReaction(context, view, e)
        builder.setView(view)
        val dialog = builder.create()
        // Tapping a row does not dismiss the dialog; clickAction gets only the position.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, screenPosition, _ ->
            clickAction(screenPosition)
        }
        view.findViewById<Button>(R.id.ok_button).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    @SuppressLint("SetTextI18n")
    fun prepareEmojiReaction(context: Context, layout: View, e: EmojiReaction) {
        val shortTitleText = layout.findViewById<TextView>(R.id.short_title_text)
        val emojiIcon = layout.findViewById<ImageView>(R.id.emoji_icon)
        val noEmojiText = layout.findViewById<TextView>(R.id.text)
        // Copying it into a local val lets the non-null check also cover the click listener below.
        val url = e.url
        if (url != null) {
            // カスタム絵文字: url なら
            emojiIcon.visibility = View.VISIBLE
            noEmojiText.visibility = View.INVISIBLE
            shortTitleText.visibility = View.VISIBLE
            // Gives ":name:" or ":name: (host)" when the reaction has a domain.
            shortTitleText.text = ":" + e.name + ":" + (if (e.domain != null) " (" + e.domain + ")" else "")

            // With animation on, the app's animation loader loads the full url. Otherwise the
            // default Coil loader loads the static url.
            if (TPConfig.enableAnimationEmoji.value) {
                val imageLoader = (context.applicationContext as AppBaseInterface).imageLoaderForAnimation

                imageLoader.enqueue(
                    ImageRequest.Builder(emojiIcon.context)
                        .data(url)
                        .target(emojiIcon)
                        .build()
                )
            } else {
                emojiIcon.context.imageLoader.enqueue(
                    ImageRequest.Builder(emojiIcon.context)
                        .data(e.getStaticUrl())
                        .target(emojiIcon)
                        .build()
                )
            }

            emojiIcon.setOnClickListener {
                // The suffix check is case-sensitive, so ".GIF" goes to the image viewer.
                val intent = if (url.endsWith(".gif")) {
                    f.activityProvider.createInternalClassicBrowserIntent(context, url, null)
                } else {
                    f.activityProvider.createImageViewerActivityIntent(context, ImageViewerMediaParam(url))
                }
                f.startActivity(intent)
            }
        } else {
            // GONE takes the icon out of the layout, while INVISIBLE keeps the title's space.
            emojiIcon.visibility = View.GONE
            noEmojiText.visibility = View.VISIBLE
            shortTitleText.visibility = View.INVISIBLE

            val builder = SpannableStringBuilder()
            val imageGetter: EmojiImageGetterBase =
                EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
                    logger.ii("invalidate")
                    noEmojiText.invalidate()
                }.apply {
                    // Draws emoji in the text 2.5 times larger.
                    emojiCustomZoomRate = 2.5f
                }
            builder.append(e.name)
            // When replacement is off, the name stays as plain text.
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(builder, emojiHelper, imageGetter)
            noEmojiText.text = builder
        }
    }
}
