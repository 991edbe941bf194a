/*
 * Renders the quoted post under a timeline row into the holder's ComposeView. renderQuoteTootArea
 * stores the quote in the shared status cache under its id and delegates to renderQuoteTootAreaIn.
 * When the status has no quote, it hides the area instead. renderQuoteTootAreaIn works out mute
 * and block state before composing. It then sets Compose content that converts the quote's media
 * and wires a click handler. The view is made visible on each call, because a reused row may have
 * had its quote area hidden earlier.
 */
package com.fennoria.timeline_renderer_impl

import androidx.compose.material3.MaterialTheme
import android.annotation.SuppressLint
import android.view.View
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.ComposeView
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.util.MstMuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.timeline_renderer_impl.compose.LegacyMstQuoteArea
import mastodon4j.api.entity.Status
import jp.quasatro.util.MyLogger

class MstQuoteAreaRenderer(internal val parentRenderer: TimelineRenderer) {
    private val logger: MyLogger = parentRenderer.logger
    private val muteChecker: MstMuteChecker = MstMuteChecker(logger)
    private val config = parentRenderer.config

    fun renderQuoteTootArea(unread: Boolean, originalStatus: Status, holder: TimelineAdapterViewHolder) {
        val status = originalStatus.quote
        if (status != null) {
            // 引用情報のキャッシュ
            FediverseDBCache.sMstStatusCache.put(status.id, status)

            renderQuoteTootAreaIn(unread, holder, status)
        } else {
            // 引用無し
            holder.showQuoteArea(false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun renderQuoteTootAreaIn(unread: Boolean, holder: TimelineAdapterViewHolder, status: Status) {
        val account = status.account
        // Mute state is checked once, outside the composition. The check uses the logged-in user
        // id and this account's instance.
        val muteResult = muteChecker.isMuteToot(status, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
        // A quote with no account is treated as not blocked.
        val isBlockingUserForStatus = account?.let { parentRenderer.blocksUserIdsRepository.isBlocking(it.idAsLong) } ?: false

        val quoteAreaComposeView: ComposeView = holder.binding.quoteAreaComposeView
        quoteAreaComposeView.visibility = View.VISIBLE
        // This ties disposal of the composition to the lifecycle of the view tree.
        quoteAreaComposeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        quoteAreaComposeView.setContent {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                val mediaEntities = MstRenderDelegate.convertToRenderMediaEntities(
                    status = status,
                    instanceName = parentRenderer.instanceName,
                )
                // The lambda is remembered per renderer and holder, so recompositions reuse it. It
                // reads currentPosition when clicked, so the listener gets the item at the row's
                // position at tap time, not at bind time.
                val onClickQuoteArea = remember(this@MstQuoteAreaRenderer, holder) {
                    {
                        // This indexes the parent's items directly, so it assumes the position is
                        // valid when the tap happens.
                        val data: ListData = parentRenderer.items[holder.currentPosition]
                        parentRenderer.config.onRowClickListeners?.onClickQuoteArea?.invoke(data, holder.currentPosition)
                        Unit
                    }
                }
                LegacyMstQuoteArea(
                    status = status,
                    unread = unread,
                    emojiHelper = parentRenderer.emojiHelper,
                    mediaEntities = mediaEntities,
                    muteResult = muteResult,
                    onClickQuoteArea = onClickQuoteArea,
                    isBlockingUserForStatus = isBlockingUserForStatus,
                    instanceName = parentRenderer.instanceName,
                )
            }
        }

        // 再利用時にサイズを再計算させる
        quoteAreaComposeView.getChildAt(0)?.requestLayout()
    }
}
