/*
 * Draws one row of a list-of-lists screen into a ListsAdapterViewHolder, where each item is either
 * an MstList entry or a dummy spacer. render is the entry point, and it runs four steps in order.
 * It sets the divider from the shared items, switches the holder between status and spacer mode,
 * fills the row, and then applies the custom background. For list rows, prepareViewForList hides
 * the thumbnail and body, builds the title through prepareNameLineText, and writes the
 * replies-policy line. It also sets the pin icon by checking the host activity's deck for the same
 * list and account.
 */
package com.fennoria.pf_mst_lists_fragment.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstListListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_mst_lists_fragment.R
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterConfig
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.MstListRepliesPolicy
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList

class MstListsRenderer(
    private val mActivity: ComponentActivity,
    private val mFragment: PagerFragment?,
    val items: LinkedList<ListData>,
    val config: ListsAdapterConfig,
    val logger: MyLogger,
    private val theme: Theme,
    ) : KoinComponent {

    /**
     * Koin supplies this helper, and the title's emoji replacement needs it.
     */
    private val emojiHelper: EmojiHelper by inject()

    /**
     * Prefers the fragment's view lifecycle and falls back to the activity when no fragment was
     * given; being lazy, it is resolved once, on first access, and then kept.
     */
    private val lifecycleOwner: LifecycleOwner by lazy {
        mFragment?.viewLifecycleOwner ?: mActivity
    }

    /**
     * Built on first use and then shared by every row this renderer draws.
     */
    private val mRendererDelegate by lazy { RendererDelegate(mActivity, logger, theme) }

    /**
     * Appends the title plus a trailing space as a span with title size and title color, then runs
     * emoji replacement over the whole builder using config.mImageGetter.
     */
    private fun prepareNameLineText(
        list: MstList,
        holder: ListsAdapterViewHolder,
    ) {
        //----------------------------------------------------------------------
        // 表示名テキスト
        //----------------------------------------------------------------------
        val result = SpannableStringBuilder()
        // リスト名
        result.appendWith("${list.title} ")
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(theme.titleTextColor)
        // 絵文字をアイコン表示する
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(result, emojiHelper, config.mImageGetter)

        // The view's text size is listDateSize, but the absolute-size span still gives the title
        // characters listTitleSize.
        holder.binding.nameLineText.apply {
            setTextSize(FontSize.listDateSize)
            setText(result)
        }
    }

    private fun prepareViewForList(
        list: MstList,
        holder: ListsAdapterViewHolder,
    ) {
        // カラーインジケータ
        mRendererDelegate.renderLeftColorLabelIndicator(InstanceName.twitter, "", holder.binding.leftColorLabelIndicator)

        // 画像表示
        holder.binding.thumbImage.visibility = View.INVISIBLE

        //----------------------------------------------------------------------
        // 表示名テキスト
        //----------------------------------------------------------------------
        prepareNameLineText(
            list = list,
            holder = holder,
        )

        //----------------------------------------------------------------------
        // 1行目(Row1)
        //----------------------------------------------------------------------
        // show_replies: Followed
        // show_replies: List
        // show_replies: None
        holder.binding.bodyText.visibility = View.GONE

        // run keeps this result builder local, apart from the title builder.
        run {
            val result = SpannableStringBuilder()
            // Builds text of the form "<show_replies label>: <policy label>", where the policy
            // label is the string chosen for Followed, List or None.
            val showRepliesText = mActivity.getString(R.string.mst_list_show_replies) + ": " + let {
                // The when has no else branch, so it covers exactly these three policy values.
                when (MstListRepliesPolicy.fromString(list.repliesPolicyValue)) {
                    MstListRepliesPolicy.Followed -> {
                        mActivity.getString(R.string.mst_list_replies_policy_followed)
                    }
                    MstListRepliesPolicy.List -> {
                        mActivity.getString(R.string.mst_list_replies_policy_list)
                    }
                    MstListRepliesPolicy.None -> {
                        mActivity.getString(R.string.mst_list_replies_policy_none)
                    }
                }
            }
            // Styled like a date line, with date size and date color.
            result.appendWith(showRepliesText)
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)
            // The replies-policy text goes into memberCountLineText, because bodyText is hidden
            // above.
            holder.binding.memberCountLineText.apply {
                setTextSize(FontSize.listDateSize)
                setText(result)
            }
        }

        // タブ追加/削除アイコン (追加済みならピンありアイコン表示する)
        val addToTabImageView = holder.binding.addToTabImageView
        // Only a FennoRiaInterface activity has a deck to check; anywhere else the icon is hidden.
        if (mActivity is FennoRiaInterface) {
            // The deck check needs the activity's view model, which only a FennoRiaInterface
            // activity provides.
            val vm = mActivity.viewModel
            // True only when some pane is an MST_LIST pane for this list id under the current tab
            // account. For example, list 42 pinned under a different account gives false.
            val isAdd = vm.deckValue.any {
                it.type == PaneType.MST_LIST
                        && it.param.listIdAsLong == list.id
                        && it.accountIdWIN == vm.currentTabAccountIdWIN
            }
            // Stores the pinned state on the view as a Boolean, so it goes with the view when the
            // view is reused.
            addToTabImageView.tag = isAdd
            // Four icons in all: a filled or blank pin, with a black pair for light themes and a
            // blue/white pair otherwise.
            addToTabImageView.setImageResource(
                if (theme.isLightTheme) {
                    if (isAdd) R.drawable.ic_push_pin_black else R.drawable.ic_push_pin_blank_black
                } else {
                    if (isAdd) R.drawable.ic_push_pin_blue2 else R.drawable.ic_push_pin_blank_white
                }
            )
            addToTabImageView.visibility = View.VISIBLE
        } else {
            addToTabImageView.visibility = View.GONE
        }
    }

    /**
     * Divider setup comes first because it reads position, data and the whole items list, and the
     * custom background comes last, after the row content is in place.
     */
    @SuppressLint("SetTextI18n")
    fun render(
        holder: ListsAdapterViewHolder,
        position: Int,
        data: ListData,
        ) {
        //----------------------------------------------------------------------
        // 区切り線の制御
        //----------------------------------------------------------------------
        mRendererDelegate.prepareDivider(holder.binding.myListDivider, holder.backgroundHolder, position, data, items)

        //----------------------------------------------------------------------
        // スペーサー表示制御
        //----------------------------------------------------------------------
        when (data.type) {
            ListData.Type.MST_LIST -> {
                // Only MST_LIST rows use status mode.
                holder.showAsStatusMode()
            }
            else -> {
                // Every other type, not just DUMMY_SPACER, is laid out as a spacer.
                holder.showAsDummySpacerMode()
            }
        }

        //----------------------------------------------------------------------
        // 各種View共通部分の描画
        //----------------------------------------------------------------------
        when (data.type) {
            ListData.Type.MST_LIST -> {
                // The cast depends on MST_LIST data always being an MstListListData.
                prepareViewForList(
                    list = (data as MstListListData).list,
                    holder = holder,
                )
            }
            ListData.Type.DUMMY_SPACER -> {
                // The spacer is drawn only for DUMMY_SPACER, and other types keep spacer mode with
                // nothing drawn.
                mRendererDelegate.renderDummySpacer(holder.binding.dummySpacer, data as DummySpacerListData)
            }
            else -> {
                // 未実装
            }
        }

        //----------------------------------------------------------------------
        // カスタムBG対応
        //----------------------------------------------------------------------
        mRendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, data, isForStatus = false, theme.bgGradDiffLevel)
    }
}
