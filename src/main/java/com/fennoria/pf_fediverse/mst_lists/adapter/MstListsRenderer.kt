/*
 * Fills one row of the Mastodon-lists screen from a ListData item and a shared
 * ListsAdapterViewHolder. render first lets the delegate draw the divider, then switches the
 * holder into status or spacer mode by item type. For list items it builds the title line, the
 * replies-policy line and the pin-to-deck icon, and it draws the custom background last. The
 * injected emoji helper and the lazily built RendererDelegate are shared by every row this
 * renderer draws.
 */
package com.fennoria.pf_fediverse.mst_lists.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.listdata.MstListListData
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
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.RendererDelegate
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
    private val emojiHelper: EmojiHelper by inject()
    private val lifecycleOwner: LifecycleOwner by lazy { mFragment?.viewLifecycleOwner ?: mActivity }
    /**
     * Built on first use from the activity, logger and theme, then reused for every later row.
     */
    private val mRendererDelegate by lazy {
        RendererDelegate(mActivity, logger, theme)
    }

    /**
     * Writes the list title, plus a trailing space, into nameLineText as a single styled span.
     */
    private fun prepareNameLineText(
        list: MstList,
        vh: ListsAdapterViewHolder
    ) {
        val spannableStringBuilder = SpannableStringBuilder()
        // Size and color spans go on first, and emoji replacement then runs over the whole
        // builder, so emoji image spans sit inside the styled title text.
        spannableStringBuilder.appendWith("${list.title} ")
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(theme.titleTextColor)
            .run {
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
                    spannableStringBuilder,
                    emojiHelper,
                    config.mImageGetter,
                )
            }
        vh.binding.nameLineText.let {
            // The view's own size is the smaller date size, but the absolute-size span keeps the
            // title characters at listTitleSize.
            it.textSize = FontSize.listDateSize
            it.text = spannableStringBuilder
        }
    }

    private fun prepareViewForList(
        list: MstList,
        vh: ListsAdapterViewHolder
    ) {
        // The indicator is drawn from fixed arguments, not from anything in the list, so it looks
        // the same on every list row.
        mRendererDelegate.renderLeftColorLabelIndicator(
            InstanceName.twitter,
            "",
            vh.binding.leftColorLabelIndicator,
        )
        // INVISIBLE keeps the thumbnail's space in the layout, while GONE for the body removes
        // that row entirely.
        vh.binding.thumbImage.visibility = View.INVISIBLE
        prepareNameLineText(list, vh)
        vh.binding.bodyText.visibility = View.GONE

        // 返信の表示設定
        run {
            val spannableStringBuilder = SpannableStringBuilder()
            val label = mActivity.getString(R.string.mst_list_show_replies)

            // The raw policy string is parsed into the enum, and the when below covers all three
            // values, so every row gets a label such as "label: followed-text".
            val policy = MstListRepliesPolicy.fromString(list.repliesPolicyValue)

            val policyText = when (policy) {
                MstListRepliesPolicy.Followed -> mActivity.getString(R.string.mst_list_replies_policy_followed)
                MstListRepliesPolicy.List -> mActivity.getString(R.string.mst_list_replies_policy_list)
                MstListRepliesPolicy.None -> mActivity.getString(R.string.mst_list_replies_policy_none)
            }
            spannableStringBuilder.appendWith("$label: $policyText")
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)
            vh.binding.memberCountLineText.let {
                it.textSize = FontSize.listDateSize
                it.text = spannableStringBuilder
            }
        }

        // タブへの追加/削除
        vh.binding.addToTabImageView.let { imageView ->
            val pane: FennoRiaInterface? = mActivity as? FennoRiaInterface
            // Outside a FennoRiaInterface activity there is no deck to pin to, so the button is
            // hidden.
            if (pane != null) {
                val modelImpl = pane.viewModel
                // The list counts as pinned only when a deck pane has type MST_LIST, the same list
                // id and the current tab's account; the same list under another account does not
                // count.
                val isAdded = modelImpl.getDeckValue()
                    .any { pa ->
                        pa.type == PaneType.MST_LIST &&
                                pa.param.listIdAsLong == list.id &&
                                pa.accountIdWIN == modelImpl.getCurrentTabAccountIdWIN()
                    }
                // The view's tag carries the computed pinned flag next to the matching pinned or
                // unpinned drawable.
                imageView.tag = isAdded
                imageView.setImageResource(
                    SharedResourceUtil.getPinnedDrawableResource(
                        isAdded,
                        theme.isLightTheme,
                    )
                )
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun render(
        vh: ListsAdapterViewHolder,
        position: Int,
        item: ListData
    ) {
        // area-divider
        mRendererDelegate.prepareDivider(
            vh.binding.myListDivider,
            vh.backgroundHolder,
            position,
            item,
            items
        )

        // main-block
        when (item.type) {
            // Only MST_LIST rows use status mode; spacer rows and any other type fall back to
            // spacer mode.
            ListData.Type.MST_LIST -> {
                vh.showAsStatusMode()
            }
            ListData.Type.DUMMY_SPACER -> {
                vh.showAsDummySpacerMode()
            }
            else -> {
                // Unknown types get spacer mode here, but the second when draws nothing for them,
                // so they stay as blank spacers.
                vh.showAsDummySpacerMode()
            }
        }

        // main-item
        when (item.type) {
            ListData.Type.MST_LIST -> {
                // The cast relies on MST_LIST items being MstListListData; any other class with
                // that type would throw ClassCastException.
                item as MstListListData
                prepareViewForList(item.list, vh)
            }
            ListData.Type.DUMMY_SPACER -> {
                mRendererDelegate.renderDummySpacer(
                    vh.binding.dummySpacer,
                    item as DummySpacerListData
                )
            }
            else -> {
                // skip
            }
        }

        // The background is applied after the content is filled, with the flag fixed to false for
        // every list row.
        mRendererDelegate.prepareBackgroundForCustomBG(
            vh.itemView,
            vh.backgroundHolder,
            item,
            false,
            theme.bgGradDiffLevel
        )
    }
}
