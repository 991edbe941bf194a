/*
 * Fills a ListsAdapterViewHolder for one ListData row, first switching the holder's display mode
 * by row type and then writing that type's content. User-list rows get a color label, the owner's
 * icon, a name line with optional lock icon and screen name, an optional description, a member and
 * subscriber count line, and a pin icon whose state comes from the host activity's deck. Simple
 * label rows show only their text and color label, and dummy spacer rows are drawn by
 * RendererDelegate. The items list and config are shared with TwListsAdapterImpl, which reads them
 * for click handling and calls render from onBindViewHolder.
 */
package com.fennoria.pf_tw.lists.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View

import androidx.activity.ComponentActivity

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_tw.listdata.UserlistListData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline.lists.ListsAdapterConfig
import com.fennoria.pf_timeline.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.RendererDelegate

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.User
import twitter4j.UserList

class TwListsRenderer(
    private val mActivity: ComponentActivity,
    private val mFragment: PagerFragment?,
    val items: LinkedList<ListData>,
    val config: ListsAdapterConfig,
    val logger: MyLogger,
    private val theme: Theme
) : KoinComponent {

    /**
     * Injected through Koin on first access; used for emoji replacement in list names and
     * descriptions.
     */
    private val emojiHelper: EmojiHelper by inject()

    /**
     * Resolved on first render instead of at construction. It uses the fragment's view lifecycle
     * when a fragment is given, else the activity, and is passed to the icon loader.
     */
    private val lifecycleOwner by lazy { mFragment?.viewLifecycleOwner ?: mActivity }
    private val mRendererDelegate by lazy { RendererDelegate(mActivity, logger, theme) }

    private fun _prepareViewForSimpleLabel(holder: ListsAdapterViewHolder, data: SimpleLabelListData) {
        holder.binding.nameLineText.apply {
            text = data.label
            // Label rows use the title size enlarged by ten percent, so 20 becomes 22.
            textSize = FontSize.listTitleSize * 1.1f
        }

        // 左端のカラ~ラベル
        mRendererDelegate.renderLeftColorLabelIndicator(
            InstanceName.twitter, data.userId.toString(), holder.binding.leftColorLabelIndicator
        )
    }

    private fun prepareNameLineText(user: User, list: UserList, holder: ListsAdapterViewHolder) {
        val nameSb = SpannableStringBuilder()
        // タイトル頭のロックアイコン
        if (!list.isPublic) {
            mRendererDelegate.addProtectedIcon(nameSb)
        }
        // The list name plus a trailing space is styled at the title size and color.
        nameSb
            .appendWith(list.name + " ")
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(theme.titleTextColor)

        // 絵文字
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(nameSb, emojiHelper, config.mImageGetter)

        // Emoji replacement has already run by this point, so it only touches the lock icon and
        // the list name, never the screen name.
        nameSb
            .appendWith("@" + user.screenName)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
            .superscript((FontSize.listTitleSize - FontSize.listDateSize) / FontSize.listTitleSize)

        holder.binding.nameLineText.apply {
            // The view's own size is the smaller date size, while the absolute size spans set each
            // part's size.
            textSize = FontSize.listDateSize
            text = nameSb
        }
    }

    private fun prepareViewForList(list: UserList, holder: ListsAdapterViewHolder) {
        val user = list.user

        // 左端のカラ~ラベル
        mRendererDelegate.renderLeftColorLabelIndicator(
            InstanceName.twitter, user.id.toString(), holder.binding.leftColorLabelIndicator
        )

        // アイコンのセット
        mRendererDelegate.prepareIconImageViewForTwitter(
            holder.binding.thumbImage, user, TPConfig.thumbnailSizeDip.value,
            lifecycleOwner, mFragment
        )

        // 名前行
        prepareNameLineText(user, list, holder)

        // 本文行
        holder.binding.bodyText.run {
            textSize = FontSize.listTitleSize

            // A null description is treated like an empty one and hides the body view.
            if ((list.description ?: "").isNotEmpty()) {
                visibility = View.VISIBLE

                val sb = SpannableStringBuilder(list.description)
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(sb, emojiHelper, config.mImageGetter)
                text = sb

                setTextColor(theme.bodyTextColor.value)
            } else {
                visibility = View.GONE
            }
        }

        // メンバー数、購読者数行
        run {
            val sb = SpannableStringBuilder()
            // The plural s appears only from two upward, and the subscriber part is left out at
            // zero. Counts of 1 and 0 give 1member; 3 and 2 give 3members / 2subscribers; 0
            // members gives 0member.
            sb.appendWith(
                "${list.memberCount}member${if (list.memberCount >= 2) "s" else ""}" +
                        if (list.subscriberCount >= 1) {
                            " / ${list.subscriberCount}subscriber${if (list.subscriberCount >= 2) "s" else ""}"
                        } else {
                            ""
                        }
            )
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)

            holder.binding.memberCountLineText.apply {
                textSize = FontSize.listDateSize
                text = sb
            }
        }

        // タブ追加アイコンのマーク
        holder.binding.addToTabImageView.apply {
            // The pin icon is shown only inside an activity implementing FennoRiaInterface. It is
            // marked active when the deck already holds a TW_LIST pane for this list id.
            when (val fennoRia = mActivity) {
                is FennoRiaInterface -> {

                    // このタブは開いているか
                    val activated = fennoRia.viewModel.deckValue.any {
                        // Matches both the pane type and the list id, so a TW_LIST pane for a
                        // different list leaves the pin inactive.
                        it.type == PaneType.TW_LIST && it.param.listIdAsLong == list.id
                    }
                    // The adapter's pin click handler reads this tag back as a Boolean to report
                    // the current state.
                    tag = activated
                    val resId = SharedResourceUtil.getPinnedDrawableResource(activated, theme.isLightTheme)
                    setImageResource(resId)

                    visibility = View.VISIBLE
                }
                else -> {
                    // Outside such an activity the icon is hidden and its tag is not written.
                    visibility = View.GONE
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun render(holder: ListsAdapterViewHolder, position: Int, data: ListData) {
        // 区切り線
        mRendererDelegate.prepareDivider(
            holder.binding.myListDivider, holder.backgroundHolder, position, data, items,
        )

        // 表示モード分岐
        when (data.type) {
            // Unknown types fall back to spacer mode, and the second when fills in nothing for
            // them.
            ListData.Type.LIST -> holder.showAsStatusMode()
            ListData.Type.DUMMY_SPACER -> holder.showAsDummySpacerMode()
            ListData.Type.SIMPLE_LABEL -> holder.showAsSimpleLabelMode()
            else -> holder.showAsDummySpacerMode()
        }

        when (data.type) {
            ListData.Type.LIST -> {
                // 通常行
                val listData = data as UserlistListData
                val list = listData.list
                prepareViewForList(list, holder)
            }
            ListData.Type.DUMMY_SPACER -> {
                // スペーサー
                mRendererDelegate.renderDummySpacer(holder.binding.dummySpacer, data as DummySpacerListData)
            }
            ListData.Type.SIMPLE_LABEL -> _prepareViewForSimpleLabel(holder, data as SimpleLabelListData)
            else -> Unit
        }

        // 背景色
        mRendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, data, false, theme.bgGradDiffLevel)
    }
}
