/*
 * Fills a timeline row for a Mastodon hashtag entry. render casts the list item to MstTagListData
 * and passes its tag to renderForTag. renderForTag calls renderTag, which hides the views used for
 * statuses and shows "#" plus the tag name in the body. It then hides the top and bottom retweet
 * areas. instanceName is resolved lazily from the fragment's tab account, or else from the main
 * account.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.view.View
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core_fediverse.listdata.MstTagListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import mastodon4j.api.entity.Tag
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class MstTagRenderer(
    private val parentRenderer: TimelineRenderer
) : KoinComponent {
    /**
     * Supplied by Koin through the KoinComponent interface.
     */
    private val accountProvider: AccountProvider by inject()
    private val mFragment = parentRenderer.mFragment
    private val rendererDelegate = parentRenderer.rendererDelegate

    /**
     * Computed on first access and then kept. It uses the fragment's tab account instance when a
     * fragment exists, then the main account, and InstanceName.Twitter when the main account has
     * none.
     */
    internal val instanceName: InstanceName by lazy {
        val fragment = mFragment
        if (fragment != null) {
            fragment.pagerFragmentViewModel.tabAccountInstanceName
        } else {
            accountProvider.mainAccountInstanceName ?: InstanceName.Twitter
        }
    }

    private fun renderForTag(holder: TimelineAdapterViewHolder, tag: Tag) {
        renderTag(tag, holder)

        // リツイート（RT者・フォロワー/フォロー数）の行
        holder.binding.topRTAreaComposeView.visibility = View.GONE
        holder.binding.bottomRTAreaComposeView.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun renderTag(tag: Tag, holder: TimelineAdapterViewHolder) {
        rendererDelegate.renderLeftColorLabelIndicator(parentRenderer.mAccountIdWIN.instanceName,
            "", holder.binding.leftColorLabelIndicator)

        // サムネイル
        holder.binding.thumbImage.visibility = View.GONE
        // The tag is cleared as well as the view hidden.
        holder.binding.replyUserThumbIcon.tag = null
        holder.binding.replyUserThumbIcon.visibility = View.GONE

        // ピン留めツイート
        holder.binding.pinnedTweetLineText.visibility = View.GONE

        // 名前行
        holder.binding.nameLineText.visibility = View.GONE

        // フォロー/フォロワー
        holder.binding.followersBar.visibility = View.GONE

        // リモートインスタンスバナー
        holder.binding.remoteInstanceBarText.visibility = View.GONE

        // 日時
        holder.binding.dateText.visibility = View.GONE

        // 本文
        val bodyText = holder.binding.bodyText
        bodyText.visibility = View.VISIBLE
        bodyText.setTextSize(FontSize.listTitleSize)
        bodyText.setTextColor(parentRenderer.theme.bodyTextColor.value)
        // A tag named "kotlin" shows as "#kotlin" at the title size in the theme body color.
        bodyText.text = "#" + tag.name

        // もっと見る
        holder.binding.showMoreBodyButton.visibility = View.GONE

        // 投票エリア
        holder.binding.voteAreaBorder.visibility = View.GONE
        holder.binding.voteText.visibility = View.GONE

        // ふぁぼ元
        holder.binding.favoriteSourceLineText.visibility = View.GONE

        // CW
        holder.binding.spoilerFlexbox.visibility = View.GONE
        holder.binding.spoilerText.visibility = View.GONE
        holder.binding.spoilerButton.visibility = View.GONE

        // 本文を表示状態にしておく
        bodyText.visibility = View.VISIBLE

        // 埋め込み画像エリア
        holder.hidePhotoArea()

        // リンクなど画像+テキスト領域
        holder.showLinkImageTextArea(false)

        // 引用ツイートエリア
        holder.showQuoteArea(false)
    }

    @Suppress("UNUSED_PARAMETER")
    fun render(position: Int, holder: TimelineAdapterViewHolder, data: ListData): Boolean {
        // This cast has no check, so any other ListData type throws ClassCastException. The
        // position argument is not used, and the method returns true in every case that does not
        // throw.
        val mstTagListData = data as MstTagListData
        renderForTag(holder, mstTagListData.tag)
        return true
    }
}
