/*
 * Binds each row of a Twitter lists screen into a ListsAdapterViewHolder. render is the entry
 * point: it sets up the divider, switches the holder's mode by the row's type, sends the row to
 * the list, label or spacer painter, and applies the custom background last. List rows get styled
 * span text for the name line, an optional description, member and subscriber counts, and a pin
 * icon that reflects whether the activity's deck already holds a TW_LIST pane for that list. All
 * rows share one lazily built RendererDelegate and one cached lifecycle owner, and the delegate
 * also receives items together with each position.
 */
package com.fennoria.pf_tw_lists_fragment.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterConfig
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterViewHolder
import com.fennoria.pf_tw_lists_fragment.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User
import twitter4j.UserList

/**
 * Renderer driven by an adapter. items is the same list the rows come from, and render passes it
 * to the delegate's divider setup alongside each position.
 */
@Suppress("PrivatePropertyName")
class TwListsRenderer(
    private val mActivity: ComponentActivity,
    private val mFragment: PagerFragment?,
    val items: LinkedList<ListData>,
    val config: ListsAdapterConfig,
    val logger: MyLogger,
    private val theme: Theme,
) :
    KoinComponent {

    /**
     * Injected through Koin and used only when image spans replace emoji in list names and
     * descriptions.
     */
    private val emojiHelper by inject<EmojiHelper>()

    /**
     * Built on first use and reused for every row, so all rows share one delegate for the
     * activity, logger and theme.
     */
    private val mRendererDelegate by lazy {
        RendererDelegate(mActivity, logger, theme)
    }

    /**
     * Uses the fragment's view lifecycle owner when a fragment was given, otherwise the activity,
     * and is read on the first list row and then cached.
     */
    private val lifecycleOwner: LifecycleOwner by lazy {
        mFragment?.viewLifecycleOwner ?: mActivity
    }

    /**
     * Label rows draw their text at 1.1 times the list title size, so a title size of 14 gives
     * 15.4.
     */
    private fun _prepareViewForSimpleLabel(holder: ListsAdapterViewHolder, simpleLabelListData: SimpleLabelListData) {
        val text = holder.binding.nameLineText

        // テキスト
        text.text = simpleLabelListData.label
        text.textSize = FontSize.listTitleSize * 1.1f

        // Mastodon search category labels get a stripe colour derived from the tab colour at level
        // 8, and the divider is thickened to 4dp and painted in that same colour.
        if (simpleLabelListData.mastodonSearchCategory) {
            // Mastodon 用の表示
            // -- 左サイドの色つきパネル
            val stripeColor = BackgroundDrawableHelper.makeBottomGradColor(theme.tabColor, 8)
            holder.binding.leftColorLabelIndicator.setBackgroundColor(stripeColor)
            // -- 下線
            val itemDivider = holder.binding.myListDivider
            val layoutParams = itemDivider.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = TkUtil.dipToPixel(mActivity, 4)
            itemDivider.layoutParams = layoutParams
            holder.binding.myListDivider.setBackgroundColor(stripeColor)
        } else {
            // Other labels take their colour indicator from the label's userId under the twitter
            // instance, as list rows do with the owner's id.
            mRendererDelegate.renderLeftColorLabelIndicator(
                InstanceName.twitter,
                simpleLabelListData.userId.toString(),
                holder.binding.leftColorLabelIndicator
            )
        }
    }

    private fun prepareNameLineText(user: User, userList: UserList, holder: ListsAdapterViewHolder) {

        // 「[ロックアイコン]リスト名 @ユーザ名」
        val simpleHtmlBuilder = SpannableStringBuilder()

        // The lock icon comes first in the builder and only for lists that are not public.
        if (!userList.isPublic) {
            mRendererDelegate.addProtectedIcon(simpleHtmlBuilder)
        }

        // 名前
        simpleHtmlBuilder.appendWith(userList.name + " ")
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(theme.titleTextColor)
        // Emoji replacement runs on the builder before the screen name is appended, so it sees
        // only the icon and the list name.
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(simpleHtmlBuilder, emojiHelper, config.mImageGetter)

        // screen_name(tweetIdText のような感じで)
        simpleHtmlBuilder.appendWith("@" + user.screenName)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
            .superscript((FontSize.listTitleSize - FontSize.listDateSize) / FontSize.listTitleSize)

        // テキスト
        holder.binding.nameLineText.textSize = FontSize.listDateSize
        // The view's base size is the smaller date size, while the name span carries its own
        // absolute title size. The screen name is raised by (title − date) / title, so sizes 16
        // and 12 give 0.25.
        holder.binding.nameLineText.text = simpleHtmlBuilder
    }

    /**
     * Fills every part of a list row: colour indicator, owner thumbnail, name line, description,
     * counts and pin icon.
     */
    @Suppress("DEPRECATION")
    private fun prepareViewForList(userList: UserList, holder: ListsAdapterViewHolder) {
        val user = userList.user

        // 左色ラベル
        mRendererDelegate.renderLeftColorLabelIndicator(
            InstanceName.twitter,
            user.id.toString(),
            holder.binding.leftColorLabelIndicator
        )

        // サムネイル
        val iconImageView = holder.binding.thumbImage
        // The thumbnail size comes from the configured dip value, truncated to an Int.
        mRendererDelegate.prepareIconImageViewForTwitter(
            iconImageView,
            user,
            TPConfig.thumbnailSizeDip.value.toInt(),
            lifecycleOwner,
            mFragment,
        )

        // 名前(名前・@ユーザ名)
        prepareNameLineText(user, userList, holder)

        // 説明文(任意)
        val descriptionTextBody = holder.binding.bodyText
        descriptionTextBody.textSize = FontSize.listTitleSize
        val description = userList.description
        // A null or empty description hides the body; otherwise it is shown with emoji spans.
        // Visibility is set in both branches because holders are reused between rows.
        if (!description.isNullOrEmpty()) {
            descriptionTextBody.visibility = View.VISIBLE
            val htmlBuilder = SpannableStringBuilder(userList.description)
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(htmlBuilder, emojiHelper, config.mImageGetter)
            descriptionTextBody.text = htmlBuilder
            descriptionTextBody.setTextColor(theme.bodyTextColor.value)
        } else {
            descriptionTextBody.visibility = View.GONE
        }

        // 登録メンバ数 / 購読(フォロー)数
        val simpleHtmlBuilder = SpannableStringBuilder()
        // Units are pluralised at 2 or more. For example, 1 member reads "1member" and 3 reads
        // "3members". The subscriber part is left out at 0, and at 2 it adds " / 2subscribers".
        val memberText = "" +
            "${userList.memberCount}member" +
            (if (userList.memberCount >= 2) "s" else "")
        var subscriberText = ""
        if (userList.subscriberCount >= 1) {
            subscriberText = "" +
                " / ${userList.subscriberCount}subscriber" +
                (if (userList.subscriberCount >= 2) "s" else "")
        }
        simpleHtmlBuilder.appendWith(memberText + subscriberText)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
        holder.binding.memberCountLineText.textSize = FontSize.listDateSize
        holder.binding.memberCountLineText.text = simpleHtmlBuilder

        // タブ追加(ピン)アイコンの状態
        run {
            val addToTabImageView = holder.binding.addToTabImageView
            // The pin icon needs the deck from FennoRiaInterface. Without it the icon is hidden,
            // since the pinned state can't be known.
            if (mActivity is FennoRiaInterface) {
                val fennoRiaActivity = mActivity as FennoRiaInterface
                // The list counts as pinned when any deck pane has type TW_LIST and a list id
                // equal to this list's id.
                val addedToDeck = fennoRiaActivity.viewModel.deckValue
                    .any { it.type == PaneType.TW_LIST && it.param.listIdAsLong == userList.id }
                // The view's tag keeps that pinned Boolean alongside the icon.
                addToTabImageView.tag = addedToDeck
                // Picks one of four drawables, first by light or dark theme and then by pinned
                // state.
                val resId = if (theme.isLightTheme) {
                    if (addedToDeck) {
                        R.drawable.ic_push_pin_black
                    } else {
                        R.drawable.ic_push_pin_blank_black
                    }
                } else {
                    if (addedToDeck) {
                        R.drawable.ic_push_pin_blue2
                    } else {
                        R.drawable.ic_push_pin_blank_white
                    }
                }
                addToTabImageView.setImageResource(resId)
                addToTabImageView.visibility = View.VISIBLE
            } else {
                addToTabImageView.visibility = View.GONE
            }
        }
    }

    /**
     * Entry point for each row. The order of steps is divider, view mode, content, then custom
     * background.
     */
    @SuppressLint("SetTextI18n")
    fun render(holder: ListsAdapterViewHolder, position: Int, data: ListData) {
        // The divider is prepared first, before the mastodon label branch may resize and recolour
        // the same divider view.
        mRendererDelegate.prepareDivider(holder.binding.myListDivider, holder.backgroundHolder, position, data, items)

        // Sets the holder's mode before filling it. DUMMY_SPACER and any other type use spacer
        // mode.
        when (data.type) {
            ListData.Type.LIST -> holder.showAsStatusMode()
            ListData.Type.SIMPLE_LABEL -> holder.showAsSimpleLabelMode()
            else -> holder.showAsDummySpacerMode()
        }

        // Each cast assumes the data class matches its type, and a mismatch throws
        // ClassCastException. Types other than these three keep spacer mode with nothing filled
        // in.
        when (data.type) {
            ListData.Type.LIST -> prepareViewForList((data as UserlistListData).list, holder)
            ListData.Type.DUMMY_SPACER -> mRendererDelegate.renderDummySpacer(
                holder.binding.dummySpacer, data as DummySpacerListData)
            ListData.Type.SIMPLE_LABEL -> _prepareViewForSimpleLabel(holder, data as SimpleLabelListData)
            else -> Unit
        }

        // カスタムBG
        mRendererDelegate.prepareBackgroundForCustomBG(
            holder.itemView,
            holder.backgroundHolder,
            data,
            false, theme.bgGradDiffLevel
        )
    }
}
