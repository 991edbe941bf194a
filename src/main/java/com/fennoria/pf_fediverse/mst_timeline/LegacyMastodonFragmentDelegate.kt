/*
 * Routes user input from a Mastodon timeline list to presenters that open menus, user timelines,
 * hashtag searches, emoji reaction screens or an external browser. The inputs are thumbnail taps,
 * status and user taps and long taps, and link taps inside status text. Each handler gets its view
 * models, adapter, logger and activity from the one fragment given to the constructor, and builds
 * a new presenter for each event. A link tap is checked in a fixed order: announcement reaction
 * link, mention and hashtag match, status reaction link, the fragment's own URL handling, then the
 * browser.
 */
package com.fennoria.pf_fediverse.mst_timeline

import android.net.Uri
import android.view.View
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstEmojiReactionPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstEmojiReactionDirectActionConfirmDialogPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstHashtagSearchActivityPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstTootClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstTootLongClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstUserClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstUserLongClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstUserTimelinePresenter
import com.fennoria.pf_legacy_timeline.timeline.TimelineTapExDetector
import java.util.LinkedList
import jp.quasatro.util.StringUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class LegacyMastodonFragmentDelegate(private val fragment: MstTimelineFragment) {
    private val logger = fragment.logger

    /**
     * Reads query parameters in priority order. If addReaction is present at all, the picker
     * opens. If showMoreReactions is present with a numeric statusId, the reaction list expands.
     * Otherwise the confirm dialog needs both statusId and emojiName, and if either is missing
     * only an error is logged. For example, "?statusId=12&emojiName=x" asks to confirm reaction x.
     * The dialog receives the status argument, not the id parsed from the URI.
     */
    private fun _treatEmojiReaction(uri: Uri, status: Status, data: ListData, position: Int) {
        val addReaction = uri.getQueryParameter("addReaction")
        if (addReaction != null) {
            logger.dd { "絵文字リアクションのダイレクトアクション(タップ)を開く: 新規追加" }
            ShowMstEmojiReactionMenuPresenter(fragment, fragment.viewModel).startEmojiReactionPicker(status, data.id)
            return
        }

        val statusId = uri.getQueryParameter("statusId")?.toLongOrNull()
        if (uri.getQueryParameter("showMoreReactions") != null && statusId != null) {
            logger.dd { "絵文字リアクションを「もっと見る」" }
            fragment.showAllReactions(statusId.toString())
            // Redraws the tapped row so the expanded reaction list appears; position is the
            // adapter position passed in by the caller.
            fragment.mAdapter?.notifyItemChanged(position)
            fragment.viewModel.stopAnimationSomeSeconds()
            return
        }

        val emojiName = uri.getQueryParameter("emojiName")
        if (statusId != null && emojiName != null) {
            logger.dd { "絵文字リアクションのダイレクトアクション(タップ)を開く: $emojiName" }
            ShowMstEmojiReactionDirectActionConfirmDialogPresenter(
                fragment,
                fragment.viewModel
            ).showEmojiReactionConfirmDialogIfNeeded(status, emojiName)
        } else {
            logger.ee("statusId or emojiName is null: [$statusId, $emojiName]")
        }
    }

    /**
     * Returns true once a mention or hashtag screen has been opened, and false to let the caller
     * keep checking. Mentions are tested before tags, and the first match wins. Mention URLs must
     * match exactly including case, while tag URLs ignore case.
     */
    private fun _treatMstSingleTapUrl(url: String, status: Status): Boolean {
        logger.dd { "url[$url]" }

        // メンションURL判定
        for (mentionEntity in status.mentions) {
            if (url == mentionEntity.url) {
                // メンションURL
                logger.dd { "メンションURLなのでユーザActivityを開く" }
                // The user is wrapped with the instance name of this tab's account.
                val win = ScreenNameMstUserWIN(mentionEntity, fragment.tabAccountIdWIN.instanceName)
                ShowMstUserTimelinePresenter(fragment).showUserTimeline(win, false)
                return true // 対応済み
            }
        }

        // ハッシュタグURL判定
        //    e.g. Tag(name=PCGaming, url=https://mastodon.social/tags/PCGaming)
        for (tag in status.tags) {
            logger.dd { "tag.url=${tag.url}" }

            if (url.equals(tag.url, ignoreCase = true)) {
                // ハッシュタグURL
                logger.dd { "ハッシュタグURLなので検索Activityを開く" }
                ShowMstHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(tag)
                return true // 対応済み
            }

            // instance-name から推測したURLでも判定してみる
            //    e.g. tag.name="PCGaming"
            //         "https://mastodon.social/tags/PCGaming"
            val instanceName = status.account?.getInstanceName()
            if (instanceName != null) {
                val tagUrl = "https://$instanceName/tags/${tag.name}"
                val encodedTagUrl = "https://$instanceName/tags/${StringUtil.urlEncodeNN(tag.name)}"
                logger.dd { "tagUrl=$tagUrl" }
                logger.dd { "encodedTagUrl=$encodedTagUrl" }
                if (url.equals(tagUrl, ignoreCase = true) || url.equals(encodedTagUrl, ignoreCase = true)) {
                    // ハッシュタグURL
                    logger.dd { "ハッシュタグURLなので検索Activityを開く" }
                    ShowMstHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(tag)
                    return true // 対応済み
                }
            }
        }

        return false
    }

    /**
     * Picks whose timeline a thumbnail refers to. For a status it is the author of the boosted
     * status, or of the status itself if it is not a boost. For a notification it is the
     * notification's account, and for a user row it is that user. Other row types or a missing
     * status give null, so the thumbnail handlers do nothing.
     */
    private fun getDataTargetMstUser(data: ListData): Account? {
        val targetMstUser = when (data.type) {
            ListData.Type.MST_STATUS -> {
                val status = data.castAs<MstStatusListData>().status ?: return null
                status.getBoostedStatusOrStatus().account
            }
            ListData.Type.MST_NOTIFICATION -> {
                val notification = data.castAs<MstNotificationListData>().notification
                notification?.account
            }
            ListData.Type.MST_USER -> {
                val listData = data.castAs<MstUserListData>()
                listData.user
            }
            else -> null
        }
        return targetMstUser
    }

    /**
     * Opens the target user's timeline. It differs from the long-click handler only in the boolean
     * passed to showUserTimeline.
     */
    fun onClickThumbnail(rowData: ListData) {
        if (fragment.pagerFragmentViewModel.isMastodonVirtualAccount) {
            logger.ii("バーチャルアカウントのため操作不可")
            return
        }

        val targetMstUser = getDataTargetMstUser(rowData)
        if (targetMstUser != null) {
            ShowMstUserTimelinePresenter(fragment).showUserTimeline(ScreenNameMstUserWIN(targetMstUser, fragment.tabAccountIdWIN.instanceName),
                true)
        }
    }

    fun onLongClickThumbnail(rowData: ListData) : Boolean {
        if (fragment.pagerFragmentViewModel.isMastodonVirtualAccount) {
            logger.ii("バーチャルアカウントのため操作不可")
            // True marks the long click as consumed even though the action is blocked.
            return true
        }

        val targetMstUser = getDataTargetMstUser(rowData)
        if (targetMstUser != null) {
            ShowMstUserTimelinePresenter(fragment).showUserTimeline(ScreenNameMstUserWIN(targetMstUser, fragment.tabAccountIdWIN.instanceName),
                false)
        }
        return true
    }

    /**
     * A row without a status is ignored. The outer status, which may be a boost wrapper, and the
     * boosted content are both passed on.
     */
    fun onMstStatusClickLogic(data: ListData, view: View) {
        val mstStatusListData = data.castAs<MstStatusListData>()
        val status = mstStatusListData.status ?: return
        val boostStatus = status.getBoostedStatusOrStatus()
        onMstStatusClickLogicIn(view, status, boostStatus, boostStatus.account)
    }

    /**
     * Custom tap actions take precedence: when doTapEx reports that it handled the tap, the menu
     * is not shown. The dispatcher receives both the outer status and the displayed one. The
     * long-click handler calls the same detector with true instead of false.
     */
    fun onMstStatusClickLogicIn(view: View, data: Status, status: Status, account: Account?) {
        val tapExDetector = TimelineTapExDetector(fragment)
        if (tapExDetector.doTapEx(view, false) { action ->
                val actionsDispatcher =
                    MastodonActionTapExDispatcher(fragment, fragment.viewModel, data, status, account)
                actionsDispatcher.doAction(action)
            }) {
            // カスタムタップを処理した
            return
        }

        // Start time for the debug log that reports how long the menu took to show.
        val startMillis = System.currentTimeMillis()
        ShowMstTootClickMenuPresenter(
            fragment,
            fragment.viewModel,
            fragment.mastodonFragmentViewModel
        ).show(data, status, account)
        logger.ddWithElapsedTime("shown [{elapsed}ms]", startMillis)
    }

    fun onMstStatusLongClickLogic(view: View, status: Status?): Boolean {
        // A missing status still consumes the long click, and no menu is shown.
        if (status == null) {
            return true
        }

        val boostStatus = status.getBoostedStatusOrStatus()

        val account = boostStatus.account

        val tapExDetector = TimelineTapExDetector(fragment)
        if (tapExDetector.doTapEx(view, true) { action ->
                val actionsDispatcher =
                    MastodonActionTapExDispatcher(fragment, fragment.viewModel, status, boostStatus, account)
                actionsDispatcher.doAction(action)
            }) {
            // カスタムタップを処理した
            return true
        }

        // The long-click result is whatever the menu presenter reports.
        return ShowMstTootLongClickMenuPresenter(fragment).show(status, boostStatus, account)
    }

    fun onMstUserClickLogic(data: ListData) {
        // The row is treated as user data without checking its type.
        val listData = data.castAs<MstUserListData>()
        ShowMstUserClickMenuPresenter(fragment).show(listData.user)
    }

    fun onMstUserLongClickLogic(account: Account?): Boolean {
        return ShowMstUserLongClickMenuPresenter(fragment).show(account)
    }

    fun onTextViewSingleTapURL(url: String, listAdapterPosition: Int, items: LinkedList<ListData>) {
        // リストデータがある場合のみ個別のURL処理を行い、それ以外は外部ブラウザで開く
        if (listAdapterPosition in items.indices) {

            // リストデータ
            val data = items[listAdapterPosition]
            logger.dd { "$listAdapterPosition, type[${data.type}]" }
            val uri = Uri.parse(url)

            // 「管理者からのお知らせ」処理: emoji-reaction-direct-action-for-announcement
            if (url.startsWith("https://www.app.example/emoji-reaction-direct-action-for-announcement/")) {
                val announcementId = uri.getQueryParameter("announcementId")?.toLongOrNull()
                val emojiName = uri.getQueryParameter("emojiName")
                if (announcementId != null && emojiName != null) {
                    logger.dd { "「管理者からのお知らせ」の絵文字リアクションのダイレクトアクション(タップ)を開く: $emojiName" }
                    MstEmojiReactionPresenter(
                        fragment,
                        fragment.viewModel
                    ).startEmojiReactionForAnnouncement(announcementId, emojiName)
                }
                // Returns even when the id or emoji name is missing or not numeric, so such links
                // never reach the browser.
                return
            }

            // ステータス/通知のURL処理: emoji-reaction-direct-action
            var status: Status? = null
            when (data.type) {
                ListData.Type.MST_STATUS -> {
                    val mstStatusListData = data.castAs<MstStatusListData>()
                    status = mstStatusListData.status
                    if (status != null) {
                        logger.dd { "$url for status" }
                        // if status != null (success)
                        val boostStatus = status.getBoostedStatusOrStatus()

                        // treat mst-single-tap-url
                        if (_treatMstSingleTapUrl(url, boostStatus)) {
                            return
                        }

                        // 絵文字リアクション処理
                        if (url.startsWith("https://www.app.example/emoji-reaction-direct-action/")) {
                            // Reactions target the outer status from the row, not the boosted
                            // content.
                            _treatEmojiReaction(uri, status, data, listAdapterPosition)
                            return
                        }
                    }
                }
                ListData.Type.MST_NOTIFICATION -> {
                    val mstNotificationListData = data.castAs<MstNotificationListData>()
                    status = mstNotificationListData.notification?.status
                    if (status != null) {
                        logger.dd { "$url for notification" }
                        // if status != null (success)
                        val boostStatus = status.getBoostedStatusOrStatus()

                        // treat mst-single-tap-url
                        if (_treatMstSingleTapUrl(url, boostStatus)) {
                            return
                        }

                        // 絵文字リアクション処理
                        if (url.startsWith("https://www.app.example/emoji-reaction-direct-action/")) {
                            // Reaction links on notification rows are consumed with no action, so
                            // they also do not open the browser.
                            logger.dd { "通知のリロードができないのでサポート対象外とする" }
                            // 通知への絵文字リアクションでは通知リロードが必要なのでクリック処理はサポートしないようにする
                            return
                        }

                    }
                }
                else -> {}
            }

            // Reached when nothing above matched, including rows of other types; if the fragment
            // does not handle the URL either, control falls through to the browser.
            if (fragment.openMastodonFlavorUrl(uri, url)) {
                return
            }
        }


        logger.dd { "該当しなかったので外部ブラウザを開く" }
        // If the activity is null, the safe call means nothing opens.
        fragment.fennoRiaActivity?.openExternalBrowser(url)
    }
}
