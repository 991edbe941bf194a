/*
 * Fills the quote area of a timeline row with the quoted tweet, shown by a Compose view. The
 * quoted status is looked up first in the shared status cache, then loaded through the parent
 * renderer's repository. When the outer status embeds the quote, it is written to the cache first,
 * so the lookup hits without a load. Mute and block states come from the resolved status and are
 * passed into the composable together with the media list and a click handler.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_tw.listdata.loadStatuses
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.core_tw.usecase.TwMuteChecker
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.pf_api.PagerFragment
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_impl.compose.TwQuoteArea
import jp.quasatro.util.MyLogger
import twitter4j.Status

class TwQuoteAreaRenderer(private val parentRenderer: TimelineRenderer) {
    private val logger: MyLogger = parentRenderer.logger
    private val muteChecker = TwMuteChecker(logger)
    private val config: TimelineAdapterConfig = parentRenderer.config

    fun renderQuoteTweetArea(
        _fragment: PagerFragment?,
        unreadFlag: Boolean,
        originalStatus: Status,
        holder: TimelineAdapterViewHolder,
    ) {
        // The embedded quote is used only when both its id is non-negative and the object is
        // present.
        if (0 <= originalStatus.quotedStatusId && originalStatus.quotedStatus != null) {
            val quotedStatus = originalStatus.quotedStatus!!
            val quotedStatusId = originalStatus.quotedStatusId
            TwitterDBCache.sStatusCache.put(quotedStatusId, quotedStatus)
            renderQuoteTweetAreaIn(_fragment, unreadFlag, holder, quotedStatusId)
        } else {
            // Otherwise the id is taken from the status by a helper; -1 means there is no quote
            // and the area is hidden.
            val quotedStatusId = Twitter4JUtil.getQuoteTweetStatusId(originalStatus)
            if (quotedStatusId != -1L) {
                renderQuoteTweetAreaIn(_fragment, unreadFlag, holder, quotedStatusId)
            } else {
                holder.showQuoteArea(false)
            }
        }
    }

    /**
     * 引用リツイートの描画（１つの status 単位）
     */
    @SuppressLint("SetTextI18n")
    fun renderQuoteTweetAreaIn(
        _fragment: PagerFragment?,
        unread: Boolean,
        holder: TimelineAdapterViewHolder,
        quoteTargetStatusId: Long,
        useViewStubOverride: Boolean = false,
    ) {
        var status: Status? = null

        // 引用先 status id
        status = TwitterDBCache.sStatusCache.get(quoteTargetStatusId)
        // A cache miss triggers a load by this single id, with the cache passed in. The result may
        // still be null, in which case the composable receives a null status.
        if (status == null) {
            // 取得できなかったらロード

            // Status取得
            val statusIDs = arrayListOf(quoteTargetStatusId)
            status = parentRenderer.rawDataRepository.loadStatuses(
                logger,
                quoteTargetStatusId,
                statusIDs,
                TwitterDBCache.sStatusCache,
            )
        }

        val quoteUser = status?.user
        // With no status, the mute result is None and isBlocking is false.
        val muteCheckResult = status?.let {
            muteChecker.isMuteTweet(it, config.myUserId)
        } ?: MuteCheckResult.None
        val isBlocking = quoteUser != null && parentRenderer.blocksUserIdsRepository.isBlocking(quoteUser.id)
        val quoteAreaComposeView = holder.binding.quoteAreaComposeView
        quoteAreaComposeView.visibility = View.VISIBLE
        // The composition is disposed when the view tree's lifecycle is destroyed rather than on
        // detach, so it survives the row being detached and reattached.
        quoteAreaComposeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // Each call replaces the previous content, capturing the status, mute and block values
        // computed above.
        quoteAreaComposeView.setContent {
            @Suppress("DEPRECATION")
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                // The click handler reads holder.getCurrentPosition() when tapped, so it looks up
                // the item at the row's position at click time rather than at bind time.
                TwQuoteArea(
                    status = status,
                    isUnread = unread,
                    emojiHelper = parentRenderer.emojiHelper,
                    quoteMediaList = status?.let { parentRenderer.mediaUrlDispatcher.getRenderMediaEntities(it) }.orEmpty(),
                    muteCheckResult = muteCheckResult,
                    onClick = {
                        val item = parentRenderer.items[holder.getCurrentPosition()]
                        parentRenderer.config.onRowClickListeners?.onClickQuoteArea?.invoke(item, holder.getCurrentPosition())
                    },
                    isBlocking = isBlocking,
                )
            }
        }
        // After the content is replaced, the first child, if one exists yet, is asked to lay out
        // again.
        val childView = quoteAreaComposeView.getChildAt(0)
        if (childView != null) {
            childView.requestLayout()
        }
    }
}
