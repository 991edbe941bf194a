/*
 * Binds one ListData item to a ListsAdapterViewHolder in a fixed order: divider, row mode, content
 * by type, then background. A Misskey list row gets its name with emoji spans, a member-count line
 * and a pin icon. The pin state is computed from the activity view model's deck and saved in the
 * icon's tag, where the adapter's pin click handler reads it. Rows of any other type are shown in
 * spacer mode.
 */
package com.fennoria.pf_mky_lists_fragment.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.ComponentActivity
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyListListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_mky_lists_fragment.R
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterConfig
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import misskey4j.entity.List as MisskeyList
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList

class MkyListsRenderer(
    private val mActivity: ComponentActivity,
    private val mFragment: PagerFragment?,
    val items: LinkedList<ListData>,
    val config: ListsAdapterConfig,
    val logger: MyLogger,
    private val theme: Theme,
) : KoinComponent {
    /**
     * Resolved through Koin on first access.
     */
    private val emojiHelper by inject<EmojiHelper>()
    /**
     * Built lazily on first use, so it is only constructed once a row is bound.
     */
    private val mRendererDelegate by lazy { RendererDelegate(mActivity, logger, theme) }

    private fun prepareNameLineText(mkyList: MisskeyList, holder: ListsAdapterViewHolder) {
        val spannable = SpannableStringBuilder().apply {
            // A space is appended after the name, and the size and color spans are applied to that
            // appended text.
            val ss = appendWith(mkyList.name + " ")
            ss.absoluteSize(mActivity, FontSize.listTitleSize).foregroundColor(theme.titleTextColor)

            // 絵文字変換してセット
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
                this,
                emojiHelper,
                config.mImageGetter
            )
        }
        holder.binding.nameLineText.apply {
            // The view's base size is listDateSize, while the name itself gets listTitleSize
            // through the absolute-size span applied above.
            textSize = FontSize.listDateSize
            text = spannable
        }
    }

    private fun prepareViewForList(mkyList: MisskeyList, holder: ListsAdapterViewHolder) {
        // 左端の色ラベル（表示制御のみ）
        val instanceName = InstanceName.twitter
        mRendererDelegate.renderLeftColorLabelIndicator(instanceName, "", holder.binding.leftColorLabelIndicator)

        // サムネイル画像
        holder.binding.thumbImage.visibility = View.INVISIBLE

        // リスト名
        prepareNameLineText(mkyList, holder)

        // リストデータ
        holder.binding.bodyText.visibility = View.GONE

        // 詳細行（メンバー数）
        val spannable = SpannableStringBuilder().apply {
            // Worked examples: 1 id gives "1member", 3 ids give "3members", and 0 ids gives
            // "0member", since the "s" is added only when the count is 2 or more.
            val memberCount = mkyList.userIds.size
            val s = appendWith("$memberCount" + "member" + (if (memberCount >= 2) "s" else ""))
            s.absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(theme.dateTextColor)
        }
        holder.binding.memberCountLineText.apply {
            textSize = FontSize.listDateSize
            text = spannable
        }

        // The pin needs the activity's view model, so it is shown only when the activity
        // implements FennoRiaInterface.
        if (mActivity is FennoRiaInterface) {
            val viewModel = mActivity.viewModel

            // ピンマーク
            val imageView = holder.binding.addToTabImageView

            // すでにタブに追加済み
            val checked = run {
                (viewModel.deckValue).forEach { tabData ->
                    if (tabData.type == PaneType.MKY_LIST) {
                        // A list counts as pinned when any MKY_LIST tab has the same list id and
                        // belongs to the current tab account. The first match ends the scan
                        // through return@run.
                        if (tabData.param.listIdAsString == mkyList.id &&
                            tabData.accountIdWIN == viewModel.currentTabAccountIdWIN
                        ) {
                            return@run true
                        }
                    }
                }
                return@run false
            }
            // The adapter casts this tag to Boolean when the pin is clicked, so it has to be set
            // on every bind of a list row.
            imageView.tag = checked

            // The icon is chosen by theme brightness and checked state, giving four possible
            // drawables.
            if (theme.isLightTheme) {
                imageView.setImageResource(if (checked) R.drawable.ic_push_pin_black else R.drawable.ic_push_pin_blank_black)
            } else {
                imageView.setImageResource(if (checked) R.drawable.ic_push_pin_blue2 else R.drawable.ic_push_pin_blank_white)
            }
            imageView.visibility = View.VISIBLE
        } else {
            // Without FennoRiaInterface there is no deck to check, so the pin is hidden and its
            // click never fires.
            holder.binding.addToTabImageView.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun render(holder: ListsAdapterViewHolder, i: Int, listData: ListData) {
        //
        // セパレータを表示
        //
        mRendererDelegate.prepareDivider(holder.binding.myListDivider, holder.backgroundHolder, i, listData, items)

        // ステータスモードかダミースペーサーかの切替
        when (listData.type) {
            // MKY_LIST rows switch to status mode. Every other type, including DUMMY_SPACER,
            // switches to spacer mode.
            ListData.Type.MKY_LIST -> holder.showAsStatusMode()
            else -> holder.showAsDummySpacerMode()
        }

        // 種別に応じて表示を切替
        when (listData.type) {
            ListData.Type.MKY_LIST -> {
                // The cast relies on MKY_LIST items being MkyListListData.
                val mkyList = (listData as MkyListListData).list
                this.prepareViewForList(mkyList, holder)
            }
            // Types other than MKY_LIST and DUMMY_SPACER get spacer mode but no content.
            ListData.Type.DUMMY_SPACER -> {
                // ダミースペーサーとして振る舞う
                mRendererDelegate.renderDummySpacer(holder.binding.dummySpacer, listData as DummySpacerListData)
            }
            else -> {
                // 無視
            }
        }

        // 背景
        mRendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, listData, false, theme.bgGradDiffLevel)
    }
}
