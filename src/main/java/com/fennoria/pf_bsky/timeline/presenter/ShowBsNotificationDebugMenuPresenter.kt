/*
 * Builds a debug menu for one Bluesky notification shown in the timeline fragment and runs the
 * chosen action. Each action launches in the fragment view's lifecycle scope, so it is cancelled
 * when the view is destroyed. Network actions run on Dispatchers.IO inside the pager view model's
 * progress dialog and go through Bsky4JUtil.executeWithAutoRetry for the tab's account. Results
 * are handed to JsonDumpUtil.doDump, and any Throwable is passed to the pager view model's
 * handleException.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.notification
import com.fennoria.domain.RowType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.shared_core.util.JsonDumpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedGeneratorRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostsRequest
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class ShowBsNotificationDebugMenuPresenter(
    private val f: BsTimelineFragment
) {
    /**
     * The fragment's logger, reused for dump output and request logging so all messages share one
     * logger.
     */
    private val logger = f.logger

    private fun showJsonDumpByDB(notification: NotificationListNotificationsNotification) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val ctx = f.requireContext()
            try {
                // Stored raw JSON is looked up by the notification's cid with
                // RowType.BS_NOTIFICATION; a null result means no row was saved, so a toast is
                // shown instead of a dump.
                val json = f.rawDataRepository.loadJsonOf(notification.cid, RowType.BS_NOTIFICATION)
                if (json == null) {
                    Toast.makeText(ctx, "該当する通知がありません", Toast.LENGTH_SHORT).show()
                } else {
                    // The cid is passed as the dump's identifier, and every dump in this class
                    // uses the same output file name.
                    JsonDumpUtil.doDump(
                        json,
                        ctx,
                        logger,
                        notification.cid,
                        false,
                        "",
                        "output_bluesky.json"
                    )
                }
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    /**
     * 表示中の全通知の subject のポストをまとめて取得して JSON ダンプする
     */
    private fun tryToGetAllPosts() {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val ctx = f.requireContext()
            // Takes the reasonSubject of each BsNotificationListData in the current list and skips
            // other item types and null subjects; sorting before distinct removes repeats, so
            // subjects [b, a, b] become [a, b].
            val uris = f.viewModel.listItems.value.mapNotNull {
                (it as? BsNotificationListData)?.notification?.reasonSubject
            }.sortedBy { it }.distinct()
            logger.dd { "uris[${uris.size}][${uris.joinToString { it }}]" }
            // With no subjects, no request is sent and the coroutine ends after the toast.
            if (uris.isEmpty()) {
                Toast.makeText(ctx, "ポストがありません", Toast.LENGTH_SHORT).show()
                return@launch
            }
            try {
                // The JSON string returned by the inner block becomes the progressDialog result.
                val strJson = f.viewModel.pagerFragmentViewModel.progressDialog("Loading...") {
                    withContext(Dispatchers.IO) {
                        val delegate = LastBlueskyRequestDelegate(logger)
                        // Here the delegate wraps the retry helper, so a single delegate call
                        // covers all retry attempts.
                        delegate.withProfile("/b/getPosts", "getPosts") {
                            Bsky4JUtil.executeWithAutoRetry(f.tabAccountIdWIN, logger) {
                                // The inner `it` is the request object, which shadows the client
                                // `it`; the whole URI list goes out in one getPosts call.
                                it.bluesky.feed().getPosts(FeedGetPostsRequest(it.authProvider).also {
                                    it.uris = uris
                                }).json
                            }
                        }
                    }
                }
                // An empty identifier is passed because this dump covers many notifications
                // instead of one cid.
                JsonDumpUtil.doDump(
                    strJson,
                    ctx,
                    logger,
                    "",
                    false,
                    "",
                    "output_bluesky.json"
                )
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    /**
     * type selects the request: "feed" calls getFeedGenerator and "post" calls getPosts. Any other
     * value throws IllegalArgumentException, which the catch block passes to handleException.
     */
    private fun tryToGetFeedOrPost(notification: NotificationListNotificationsNotification, type: String) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val ctx = f.requireContext()
            try {
                val strJson = f.viewModel.pagerFragmentViewModel.progressDialog("Loading...") {
                    withContext(Dispatchers.IO) {
                        // Unlike tryToGetAllPosts, the retry helper wraps the delegate here, so
                        // each retry attempt creates its own delegate.
                        Bsky4JUtil.executeWithAutoRetry(f.tabAccountIdWIN, logger) {
                            when (type) {
                                "feed" -> {
                                    val delegate = LastBlueskyRequestDelegate(logger)
                                    delegate.withProfile("/b/getFeedGenerator", "getFeedGenerator") {
                                        it.bluesky.feed().getFeedGenerator(
                                            FeedGetFeedGeneratorRequest(it.authProvider).also {
                                                // The subject is passed as the feed without checking
                                                // whether it is null.
                                                it.feed = notification.reasonSubject
                                            }).json
                                    }
                                }
                                "post" -> {
                                    val delegate = LastBlueskyRequestDelegate(logger)
                                    delegate.withProfile("/b/getPosts", "getPosts") {
                                        it.bluesky.feed().getPosts(FeedGetPostsRequest(it.authProvider).also {
                                            // `!!` throws NullPointerException when the
                                            // notification has no subject; the catch block below
                                            // passes it to handleException.
                                            it.uris = listOf(notification.reasonSubject!!)
                                        }).json
                                    }
                                }
                                else -> throw IllegalArgumentException("type[$type]")
                            }
                        }
                    }
                }
                JsonDumpUtil.doDump(
                    strJson,
                    ctx,
                    logger,
                    notification.cid,
                    false,
                    "",
                    "output_bluesky.json"
                )
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun showDebugMenu(notification: NotificationListNotificationsNotification) {
        // Returns without showing anything when the fragment has no activity.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // The first three rows only display values (class, cid, subject) and have empty click
        // handlers.
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${notification.javaClass}]") { }
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "content:[${notification.cid}]") { }
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "subject:[${notification.reasonSubject}]") { }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(DB)") { showJsonDumpByDB(notification) }
        builder.addMenu(MenuIcon(TPIcons.debugText), "フィード取得(getFeedGenerator)") {
            tryToGetFeedOrPost(notification, "feed")
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "ポスト取得(getPosts)") {
            tryToGetFeedOrPost(notification, "post")
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "表示している全通知からポスト一覧を取得する(getPosts)") {
            tryToGetAllPosts()
        }
        // Only calls the view model's deleteItem with this notification and sends no request.
        builder.addMenu(MenuIcon(TPIcons.debugText), "このデータの一時削除") { f.viewModel.deleteItem(notification) }
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }
}
