/*
 * Routes taps and long presses on Mastodon timeline rows to the matching action. Targets are
 * thumbnails, toot bodies, user rows and links inside toot text. Each handler works out the target
 * from the row's ListData, unwrapping a boost to the boosted toot, then hands off to a presenter
 * built on the same fragment. Link taps run through a fixed order of checks: announcement
 * reactions, mentions and hashtags, emoji-reaction direct actions, then fragment-specific URLs.
 * Anything still unmatched opens in the external browser. The only state kept is the fragment and
 * its logger, so the handlers can be called in any order.
 */
package com.fennoria.pf_mst_timeline_fragment

import android.view.View
import androidx.core.net.toUri
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment.presenter.MstEmojiReactionPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstEmojiReactionDirectActionConfirmDialogPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstEmojiReactionMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstHashtagSearchActivityPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstTootClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstTootLongClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstUserClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstUserTimelinePresenter
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineTapExDetector
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import java.util.LinkedList

/**
 * Creates a fresh presenter for each action instead of holding any, so one instance can serve the
 * fragment for its whole life.
 */
class MastodonFragmentDelegate(
    private val fragment: MstTimelineFragment
) {
    private val logger: MyLogger = fragment.logger

    /**
     * Returns true once it has opened a screen, which tells the caller to stop looking at the URL;
     * false means neither a mention nor a tag matched.
     */
    private fun _treatMstSingleTapUrl(url: String, status: Status): Boolean {
        logger.dd("url[$url]")
        // Mention URLs must match exactly, case included, while the tag checks below ignore case.
        status.mentions.forEach {
            if (url == it.url) {
                // メンションがタップされたらActivityを開く
                logger.dd("メンションURLなのでユーザActivityを開く")
                val screenName = ScreenNameMstUserWIN(it, fragment.tabAccountIdWIN.instanceName)
                ShowMstUserTimelinePresenter(fragment).showUserTimeline(screenName, false)
                return true
            }
        }
        // The instance-based fallback runs inside the loop, so each tag is tried against its own
        // URL first and then against both built forms before the next tag is checked.
        status.tags.forEach {
            logger.dd("tag.url=${it.url}")
            if (it.url.equals(url, ignoreCase = true)) {
                // ハッシュタグがタップされたらActivityを開く
                logger.dd("ハッシュタグURLなので検索Activityを開く")
                ShowMstHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(it)
                return true
            }

            // 投稿者のインスタンスのタグURLとも比較する
            val account = status.account
            val instanceName: InstanceName? = account?.getInstanceName()
            if (instanceName != null) {
                // Two forms are built because a tag name can appear in a link either raw or
                // URL-encoded; the two differ only when encoding changes the name.
                val tagUrl1 = "https://$instanceName/tags/${it.name}"
                val tagUrl2 = "https://$instanceName/tags/${StringUtil.urlEncodeNN(it.name)}"
                logger.dd("tagUrl1=$tagUrl1")
                logger.dd("tagUrl2=$tagUrl2")
                if (tagUrl1.equals(url, ignoreCase = true) || tagUrl2.equals(url, ignoreCase = true)) {
                    logger.dd("ハッシュタグURLなので検索Activityを開く")
                    ShowMstHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(it)
                    return true
                }
            }

        }
        return false
    }

    /**
     * Picks the user a thumbnail stands for: for a boost, the author of the boosted toot rather
     * than the booster. A notification row yields its account, and a user row yields the user. Any
     * other row type, or a status row without a status, gives null, so the callers do nothing.
     */
    private fun getDataTargetMstUser(data: ListData): Account? {
        return when (data.type) {
            ListData.Type.MST_STATUS -> {
                val targetStatus = data.castAs(MstStatusListData::class.java).status
                    ?: return null
                getBoostedStatusOrStatus(targetStatus).account
            }
            ListData.Type.MST_NOTIFICATION -> {
                data.castAs(MstNotificationListData::class.java).notification?.account
            }
            ListData.Type.MST_USER -> {
                data.castAs(MstUserListData::class.java).user
            }
            else -> {
                null
            }
        }
    }

    /**
     * A virtual account blocks the action before the row is looked at.
     */
    fun onClickThumbnail(rowData: ListData) {
        if (fragment.pagerFragmentViewModel.isVirtualAccount) {
            logger.ii("バーチャルアカウントのため操作不可")
            return
        }

        // アイコンをタップしたとき
        // → ブーストならブースト者ではなくブーストの対象のユーザを取得する
        getDataTargetMstUser(rowData)?.let { account ->
            val screenName = ScreenNameMstUserWIN(account, fragment.tabAccountIdWIN.instanceName)
            // The only difference from the long-press path is this second argument, true here and
            // false there.
            ShowMstUserTimelinePresenter(fragment).showUserTimeline(screenName, true)
        }
    }

    /**
     * Always returns true, including when blocked or when no user is found, so the long press
     * counts as handled.
     */
    fun onLongClickThumbnail(rowData: ListData): Boolean {
        if (fragment.pagerFragmentViewModel.isVirtualAccount) {
            logger.ii("バーチャルアカウントのため操作不可")
            return true
        }

        // アイコンを長押ししたとき
        // → ブーストならブースト者ではなくブーストの対象のユーザを取得する
        getDataTargetMstUser(rowData)?.let { account ->
            val screenName = ScreenNameMstUserWIN(account, fragment.tabAccountIdWIN.instanceName)
            ShowMstUserTimelinePresenter(fragment).showUserTimeline(screenName, false)
        }
        return true
    }

    /**
     * The outer status goes on as the first argument and the unwrapped one as the second, so the
     * menu and tap actions see both the boost and its target.
     */
    fun onMstStatusClickLogic(data: ListData, view: View) {
        val status = data.castAs(MstStatusListData::class.java).status ?: return
        // メニューを表示する
        val status_target = getBoostedStatusOrStatus(status)
        val account = status_target.account

        onMstStatusClickLogicIn(view, status, status_target, account)
    }

    fun onMstStatusClickLogicIn(view: View, data: Status, status: Status, account: Account?) {
        // The detector gets the first chance at the tap (false marks a single tap). When it
        // reports the tap handled, the click menu is not shown.
        if (TimelineTapExDetector(fragment).doTapEx(view, false) {
                MastodonActionTapExDispatcher(fragment, data, status, account).doAction(it)
            }) {
            return
        }
        // The start time is taken only after the detector check, so the logged elapsed time covers
        // just building and showing the menu.
        val startTime = System.currentTimeMillis()

        ShowMstTootClickMenuPresenter(fragment).show(data, status, account)

        logger.ddWithElapsedTime("shown [{elapsed}ms]", startTime)
    }

    fun onMstStatusLongClickLogic(view: View, status: Status?): Boolean {
        // A null status still returns true, so the press is consumed with no menu.
        if (status == null) {
            return true
        } else {
            val status_target = getBoostedStatusOrStatus(status)
            val account = status_target.account
            if (TimelineTapExDetector(fragment).doTapEx(view, true) {
                    MastodonActionTapExDispatcher(fragment, status, status_target, account).doAction(it)
                }) {
                return true
            }

            // Unlike the thumbnail handlers, the result here comes from the menu presenter.
            return ShowMstTootLongClickMenuPresenter(fragment).show(status, status_target, account)
        }
    }

    fun onMstUserClickLogic(data: ListData) {
        val user = data.castAs(MstUserListData::class.java).user
        ShowMstUserClickMenuPresenter(fragment).show(user)
    }

    /**
     * Nothing is shown unless the account is non-null, it yields a screen name and the fragment is
     * still attached to an activity. The method returns true in every case.
     */
    fun onMstUserLongClickLogic(account: Account?) : Boolean {
        if (account != null) {
            val screenName = account.toScreenNameWIN(fragment.tabAccountIdWIN.instanceName)
            if (screenName != null) {
                // show user menu
                val activity = fragment.activity
                if (activity != null) {
                    val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
                    dialogBuilder.setTitle("@$screenName")

                    with(dialogBuilder) {
                        addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop, onClick = {
                            fragment.pagerFragmentViewModel.scrollToTop()
                        })
                        addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom, onClick = {
                            fragment.pagerFragmentViewModel.scrollToBottom()
                        })
                        addMenu(R.string.menu_mute, TPIcons.mute, onClick = {
                            MuteUserPresenter(fragment).confirmMastodonOrMisskeyUserMute(screenName)
                        })

                        // The debug entry, which shows the account id in its label, is added only
                        // while debug mode is on.
                        if ( TkConfig.debugMode.value ) {
                            addMenu(
                                fragment.getString(R.string.menu_debug) + ":userId[" + account.id + "]",
                                TPIcons.debugInfo,
                                onClick = {
                                    // dummy
                                }
                            )
                        }
                    }
                    dialogBuilder.create().show()
                }

            }
        }

        return true
    }

    fun onTextViewSingleTapURL(url: String, position: Int, items: LinkedList<ListData>) {
        // An out-of-range position skips every check and goes straight to the external browser at
        // the end.
        if (position >= 0 && position < items.size) {

            val data = items[position]
            logger.dd("$position, type[${data.type}]")

            val uri = url.toUri()

            // This check runs before the row type is read, so announcement reactions work from any
            // kind of row. The method returns here even when announcementId is missing or not
            // numeric and nothing happens.
            if (url.startsWith("https://www.app-links.example/emoji-reaction-direct-action-for-announcement/")) {
                // 「管理者からのお知らせ」の絵文字リアクションのダイレクトアクション(タップ)を開く
                val announcementId = uri.getQueryParameter("announcementId")?.toLongOrNull()
                val emojiName = uri.getQueryParameter("emojiName")
                if (announcementId != null && emojiName != null) {
                    logger.dd("「管理者からのお知らせ」の絵文字リアクションのダイレクトアクション(タップ)を開く: $emojiName")
                    MstEmojiReactionPresenter(fragment)
                        .startEmojiReactionForAnnouncement(announcementId, emojiName)
                }
                return
            }

            var status: Status? = null
            // On status rows, mention and tag links take priority over the direct-action URL
            // checked below.
            if (data.type == ListData.Type.MST_STATUS) {
                val element = data.castAs(MstStatusListData::class.java)
                status = element.status
                if (status != null) {
                    logger.dd("$url for status")
                    if (_treatMstSingleTapUrl(url, getBoostedStatusOrStatus(status))) {
                        return
                    }
                    // Any URL with this prefix ends the method at the return below, whether or not
                    // an action ran. It never reaches the browser.
                    if (url.startsWith("https://www.app-links.example/emoji-reaction-direct-action/")) {
                        // 絵文字リアクションのダイレクトアクション(タップ)を開く
                        if (uri.getQueryParameter("addReaction") != null) {
                            // 新規追加
                            logger.dd("絵文字リアクションのダイレクトアクション(タップ)を開く: 新規追加")
                            // The presence of addReaction wins over every other parameter,
                            // whatever its value.
                            ShowMstEmojiReactionMenuPresenter(fragment).startEmojiReactionPicker(status, data.id)
                        } else {
                            // statusId is parsed as a number and turned back into text for
                            // showAllReactions. For example "0123" becomes 123 and is passed on as
                            // "123", and a non-numeric value gives null.
                            val statusId = uri.getQueryParameter("statusId")?.toLongOrNull()
                            if (uri.getQueryParameter("showMoreReactions") != null && statusId != null) {
                                // もっと見る
                                logger.dd("絵文字リアクションを「もっと見る」")
                                fragment.showAllReactions(statusId.toString())
                                // The row is redrawn so the full reaction list appears, and the
                                // time of the change is stored on the view model.
                                fragment.mAdapter?.notifyItemChanged(position)
                                fragment.viewModel.mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()

                            } else {
                                val emojiName = uri.getQueryParameter("emojiName")
                                if (statusId != null && emojiName != null) {
                                    // コンファームを開いてリアクションの追加/解除
                                    logger.dd("絵文字リアクションのダイレクトアクション(タップ)を開く: $emojiName")
                                    ShowMstEmojiReactionDirectActionConfirmDialogPresenter(fragment)
                                        .showEmojiReactionConfirmDialogIfNeeded(status, emojiName)
                                } else {
                                    // TODO: showMoreReactions,addReaction,emojiName のいずれも無い場合はエラーになる
                                    logger.ee("statusId or emojiName is null: [$statusId, $emojiName]")
                                }
                            }
                        }
                        return
                    }
                }
            }
            // Notification rows only get the mention and hashtag check; direct-action URLs from
            // them fall through to the fragment handler or the browser.
            if (data.type == ListData.Type.MST_NOTIFICATION) {
                // 通知にstatusがセットされている場合のみ
                val element = data.castAs(MstNotificationListData::class.java)
                status = element.notification?.status
                if (status != null) {
                    logger.dd("$url for notification")
                    if (_treatMstSingleTapUrl(url, getBoostedStatusOrStatus(status))) {
                        return
                    }
                }
            }

            // Mastodon版用のURL
            if (fragment.openMastodonFlavorUrl(uri, url)) {
                return
            }

        }


        // 該当しなかった場合は外部ブラウザを開く
        logger.dd("該当しなかったので外部ブラウザを開く")
        // The safe call means nothing happens when the fragment's activity is absent.
        fragment.fennoRiaActivity?.openExternalBrowser(url)
    }

}
