/*
 * Fills a ListsAdapterViewHolder for one entry of items. render draws the divider, switches the
 * holder between status mode and spacer mode by data type, then fills the content: list rows get a
 * name line, a member count and a pin icon, while spacer rows go through RendererDelegate. The
 * custom background is applied last for every row. The pin state comes from the activity's deck: a
 * pane counts when it has the list pane type, the same list id and the current tab account.
 */
package com.fennoria.pf_fediverse.mky_lists.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import b.j_2
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.listdata.MkyListListData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline.lists.ListsAdapterConfig
import com.fennoria.pf_timeline.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.RendererDelegate
import jp.quasatro.util.MyLogger
import misskey4j.entity.List
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList

class MkyListsRenderer(
    private val mActivity: j_2,
    private val mFragment: PagerFragment?,
    val items: LinkedList<ListData>,
    val config: ListsAdapterConfig,
    val logger: MyLogger,
    private val theme: Theme
) : KoinComponent {
    /**
     * Created on first use, so building the renderer does not build the delegate.
     */
    private val mRendererDelegate by lazy { RendererDelegate(mActivity, logger, theme) }
    /**
     * Resolved lazily from Koin on first access, so Koin must already provide an EmojiHelper by
     * then.
     */
    private val emojiHelper: EmojiHelper by inject()

    private fun prepareNameLineText(list: List, holder: ListsAdapterViewHolder) {
        //    listName
        //    userIds?.count member(s)
        val nameLineText = SpannableStringBuilder()
        // The trailing space separates the name from anything appended later; the span's absolute
        // size overrides the text view's textSize for this range.
        nameLineText.appendWith(list.name + " ")
                .absoluteSize(mActivity, FontSize.listTitleSize)
                .foregroundColor(theme.titleTextColor)

        // set twitter emoji to name
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
            nameLineText,
            emojiHelper,
            config.mImageGetter,
        )

        with(holder.binding.nameLineText) {
            textSize = FontSize.listDateSize
            text = nameLineText
        }
    }

    private fun prepareViewForList(list: List, holder: ListsAdapterViewHolder) {
        mRendererDelegate.renderLeftColorLabelIndicator(
            InstanceName.twitter, "",
            holder.binding.leftColorLabelIndicator
        )
        // INVISIBLE keeps the thumbnail's space in the layout, unlike the GONE used for the body
        // line.
        holder.binding.thumbImage.visibility = View.INVISIBLE

        prepareNameLineText(list, holder)

        // 第2行は非表示
        holder.binding.bodyText.visibility = View.GONE

        // 第3行は、リストのメンバー数を表示する
        run {
            val memberCountLineText = SpannableStringBuilder()
            val memberCount = list.userIds.size
            // Worked example: 0 gives "0 member", 1 gives "1 member", 2 gives "2 members".
            val countText = "$memberCount member${if (memberCount >= 2) "s" else ""}"
            memberCountLineText
                .appendWith(countText)
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)
            holder.binding.memberCountLineText.textSize = FontSize.listDateSize
            holder.binding.memberCountLineText.text = memberCountLineText
        }

        // タブ追加チェックボックス
        val addToTabImageView = holder.binding.addToTabImageView

        // The pin icon is shown only when the activity implements FennoRiaInterface; otherwise it
        // is hidden.
        if (mActivity is FennoRiaInterface) {
            val viewModel = mActivity.viewModel

            // 状態設定
            val added = viewModel.getDeckValue().any {
                (it.type == PaneType.MKY_LIST) && (it.param.listIdAsString == list.id) &&
                        (it.accountIdWIN == viewModel.currentTabAccountIdWIN)
            }
            // The adapter's pin handler reads this tag back as the pre-tap state.
            addToTabImageView.tag = added
            addToTabImageView.setImageResource(
                SharedResourceUtil.getPinnedDrawableResource(
                    isChecked = added,
                    isLightTheme = theme.isLightTheme,
                ),
            )
            addToTabImageView.visibility = View.VISIBLE
        } else {
            addToTabImageView.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun render(holder: ListsAdapterViewHolder, position: Int, data: ListData) {
        mRendererDelegate.prepareDivider(
            holder.binding.myListDivider,
            holder.backgroundHolder,
            position,
            data,
            items,
        )
        // The first when sets the mode for every type, so any type other than MKY_LIST shows in
        // spacer mode; the second when fills in the content.
        when (data.type) {
            ListData.Type.MKY_LIST -> {
                holder.showAsStatusMode()
            }

            else -> {
                holder.showAsDummySpacerMode()
            }
        }
        when (data.type) {
            ListData.Type.MKY_LIST -> {
                // Casts so that data.list is reachable; it throws ClassCastException if a MKY_LIST
                // entry is not MkyListListData.
                data as MkyListListData
                val list = data.list
                prepareViewForList(list, holder)
            }

            ListData.Type.DUMMY_SPACER -> {
                val spacer = holder.binding.dummySpacer
                mRendererDelegate.renderDummySpacer(spacer, data as DummySpacerListData)
            }

            else -> {
                // nop
                Unit
            }
        }
        // Runs after the content for every type, so the background setup happens once the row is
        // filled.
        mRendererDelegate.prepareBackgroundForCustomBG(
            holder.itemView,
            holder.backgroundHolder,
            data,
            false,
            theme.bgGradDiffLevel,
        )
    }

}
