/*
 * Builds and shows a dialog listing the accounts that reacted with one emoji, headed by a
 * description of that emoji. showEmojiReactionedUsersDialog turns each Account into a TPUserInfo
 * row and hands the rows to a list adapter whose emoji image getter refreshes the adapter when
 * images load. It then caps the list height to fit the screen and calls prepareEmojiReaction to
 * fill the header before creating and showing the dialog. Row taps go back to the caller by index,
 * and the OK button only dismisses. Both methods draw on the host fragment for its activity,
 * logger and injected EmojiHelper.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import coil.imageLoader
import coil.request.ImageRequest
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.R
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.EmojiReaction
import org.koin.android.ext.android.inject
import java.util.LinkedList

class ShowEmojiReactionUsersPresenterDelegate(private val f: PagerFragmentImpl) {

    private val logger = f.logger

    /**
     * Resolved lazily through the fragment's Koin scope on first access, and used only when the
     * header shows a non-custom emoji.
     */
    private val emojiHelper: EmojiHelper by f.inject()

    fun showEmojiReactionedUsersDialog(
        e: EmojiReaction,
        context: Context,
        users: List<Account>,
        clickAction: (itemIndex: Int) -> Unit,
    ) {
        val builder: IconAlertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)

        // inflate layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.dialog_emoji_reaction_users, null)

        // user list
        val userArrayAdapterItems = LinkedList<TPUserInfo>()
        // One timestamp is read once and shared by every row, so createdAt and updatedAt are
        // identical across the whole list.
        val nowTime = System.currentTimeMillis()
        for (account in users) {
            val item = TPUserInfo().also {
                it.userId = account.id
                it.fullAcct = account.acct
                it.name = account.getDisplayNameOrUserName()
                it.emojis = account.emojis.map { emoji -> emoji.toTPEmoji }
                it.profileUrl = account.avatar
                it.lastMentionedAt = 0L
                it.createdAt = nowTime
                it.updatedAt = nowTime
            }
            // Rows are appended in the order of users, so an adapter position equals the index
            // into users.
            userArrayAdapterItems.add(item)
        }
        // Declared lateinit so the redraw callback passed into the constructor can refer to the
        // adapter being built; the lambda reads it only when invoked.
        lateinit var adapter: ScreenNameSelectDialogAdapter
        adapter = ScreenNameSelectDialogAdapter(
            context,
            android.R.layout.simple_list_item_1,
            userArrayAdapterItems,
            EmojiImageGetterWithRedrawLogic(
                f.requireActivity(),
                {
                    adapter.notifyDataSetChanged()
                }
            )
        )
        val list = view.findViewById<MyDialogListView>(R.id.list)!!
        list.adapter = adapter
        // The callback receives the row position, which indexes the caller's users list in the
        // same order.
        list.setOnItemClickListener { _, _, position, _ ->
            clickAction(position)
        }

        // check list height
        run {
            val outSize = DisplayUtil.getApplicationAreaSize(context)
            val headerFooterHeight = TkUtil.dipToPixel(context, 80 * 2)
            val cardHeight = TkUtil.dipToPixel(context, 56)

            // Example: a 2000px area at density 2 gives headerFooter 320 and card 112, so height
            // is 1600 - 320 = 1280 and maxCount is 11.
            val height = (outSize.y * 0.8f - headerFooterHeight).toInt()
            val maxCount = height / cardHeight
            logger.dd { "maxCount: $maxCount, availableHeight: $height, displayHeight: ${outSize.y}" }

            // With 11 or more users in that example, the list is fixed at 11 × 112 = 1232px and
            // scrolls. Fewer users keep the layout's own height.
            if (adapter.count >= maxCount) {
                val listViewLayoutParams = list.layoutParams as ViewGroup.LayoutParams
                listViewLayoutParams.height = cardHeight * maxCount
                list.layoutParams = listViewLayoutParams
            }
        }

        // prepare header
        prepareEmojiReaction(context, view, e)

        // compose view
        builder.setView(view)

        // show dialog
        val dialog: IconAlertDialog = builder.create()

        // setup buttons
        val okButton = view.findViewById<View>(R.id.ok_button) as Button
        okButton.setOnClickListener {
            // cancel
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * A non-null url marks a custom emoji: the icon and the shortcode title are shown, and the
     * body text stays invisible so it still takes up space. Otherwise the icon is removed from the
     * layout and the name is rendered as text with emoji spans.
     */
    @SuppressLint("SetTextI18n")
    fun prepareEmojiReaction(context: Context, layout: View, e: EmojiReaction) {
        val cardTextView = layout.findViewById<View>(R.id.short_title_text) as TextView
        val emojiIconView = layout.findViewById<View>(R.id.emoji_icon) as ImageView
        val cardTextValueView = layout.findViewById<View>(R.id.text) as TextView

        // 本文
        val url = e.url
        if (url != null) {
            // カスタム絵文字の場合

            // アイコン表示
            emojiIconView.visibility = View.VISIBLE

            // カスタム絵文字の場合は本文はINVISIBLE
            cardTextValueView.visibility = View.INVISIBLE

            // カスタム絵文字用 ShortCode とドメイン表示
            cardTextView.visibility = View.VISIBLE
            // For name "blob" and domain "example.com" this gives ":blob: (example.com)". With a
            // null domain it gives ":blob:".
            cardTextView.text = ":" + e.name + ":" + (e.domain?.let { " ($it)" } ?: "")

            // アイコンをクリックしたら拡大表示
            emojiIconView.setOnClickListener {
                // The viewer always opens the animated url, whatever the animation setting is.
                val intent = f.activityProvider.createImageViewerActivityIntent(
                    context,
                    ImageViewerMediaParam(url)
                )
                f.startActivity(intent)
            }

            // The setting decides the source and the loader: url through the app's
            // animation-capable loader, or staticUrl through Coil's default loader.
            if (TPConfig.enableAnimationEmoji.value) {
                // アニメーション絵文字が有効な場合はアニメーションを有効化したLoaderで表示
                @Suppress("ForbiddenMethodCall")
                (context.applicationContext as AppBaseInterface).imageLoaderForAnimation.enqueue(
                    ImageRequest.Builder(emojiIconView.context)
                        .data(url)
                        .target(emojiIconView)
                        .build()
                )
            } else {
                // それ以外は静的画像のURLを表示
                @Suppress("ForbiddenMethodCall")
                emojiIconView.context.imageLoader.enqueue(
                    ImageRequest.Builder(emojiIconView.context)
                        .data(e.staticUrl)
                        .target(emojiIconView)
                        .build()
                )
            }
        } else {
            // 非カスタム絵文字の場合

            // カスタム絵文字以外の場合はアイコンはGONE
            emojiIconView.visibility = View.GONE

            // 非カスタム絵文字の場合は本文表示
            cardTextValueView.visibility = View.VISIBLE

            // 非カスタム絵文字の場合は ShortCode 表示とドメイン表示はINVISIBLE
            cardTextView.visibility = View.INVISIBLE

            run {
                val text = SpannableStringBuilder()
                val emojiImageGetter =
                    EmojiImageGetterWithRedrawLogic(
                        f.requireActivity(),
                        {
                            logger.ii("invalidate")
                            // The spans are set before their bitmaps arrive, so the view is
                            // redrawn whenever an image finishes loading.
                            cardTextValueView.invalidate()
                        }
                    )
                // Enlarges the emoji images drawn in the header text.
                emojiImageGetter.emojiCustomZoomRate = 2.5f
                text.append(e.name)
                // Rewrites emoji in text in place into image spans backed by the getter, so this
                // has to run before the text is assigned to the view.
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
                    text,
                    emojiHelper,
                    emojiImageGetter
                )
                cardTextValueView.text = text
            }
        }
    }
}
