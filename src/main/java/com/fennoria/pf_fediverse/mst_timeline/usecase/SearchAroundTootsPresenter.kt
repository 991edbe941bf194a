/*
 * Turns a tapped status into candidate (account, status) pairs and starts a search around one of
 * them. gatherAroundSearchTarget builds the pairs, and selectSearchAroundTweetsUser asks the user
 * to pick one when the pairs hold more than one distinct account. Both paths end in the private
 * startSearch, which checks the network and then starts SearchAroundTootsLogic. Each public entry
 * point first refuses to run while the pager view model reports a running job.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import android.widget.Toast
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstUserSelectDialog
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.NetworkUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class SearchAroundTootsPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    /**
     * The two lists stay index-aligned through add, so users[i] is the account whose timeline is
     * searched around statuses[i].
     */
    class AroundSearchTarget {
        val users = ArrayList<Account>()
        val statuses = ArrayList<Status>()

        fun add(user: Account, status: Status) {
            users.add(user)
            statuses.add(status)
        }
    }

    /**
     * Uses only the first pair. It returns without searching when a job is already running (after
     * showing a toast) or when either list is empty.
     */
    fun startSearch(target: AroundSearchTarget) {
        if (checkCurrentJobRunning()) return
        if (target.users.isEmpty() || target.statuses.isEmpty()) {
            logger.ee("empty[${target.users}][${target.statuses}]")
            return
        }
        startSearch(target.users[0], target.statuses[0])
    }

    /**
     * Nothing happens while the network is unavailable. The first callback opens the account's
     * timeline anchored at the target status id, and the second callback is empty.
     */
    private fun startSearch(user: Account, searchTargetStatus: Status) {
        val context = f.activity

        // ネットワークチェック
        if (!NetworkUtil.isNetworkAvailable()) {
            logger.ww("network unavailable")
            return
        }

        // WINのユーザ名
        val screenNameWIN = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)

        val searchAroundTootsLogic = SearchAroundTootsLogic(
            f, user.id, screenNameWIN, searchTargetStatus.id, searchTargetStatus.createdAtAsDate,
            {
                LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                    .showUserTimelineIn(false, user.id, screenNameWIN, false, searchTargetStatus.id)
            },
            {
            }
        )
        searchAroundTootsLogic.start()
    }

    /**
     * Shows a short toast and returns true while a job is running, so callers can stop early.
     */
    private fun checkCurrentJobRunning(): Boolean {
        val context = f.activity
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    /**
     * Returns an empty target when the status has no account or limitUsers is null, even for a
     * non-boost. Example: A boosts B's status and B is passed as limitUsers. The result is users
     * [B, A] with statuses [reblog, boost]. On A's own user-toots pane, only B with the reblog is
     * returned.
     */
    fun gatherAroundSearchTarget(data: Status, limitUsers: Account?): AroundSearchTarget {
        val ret = AroundSearchTarget()
        val user_thumbnail = data.account
        if (user_thumbnail == null) {
            logger.ee("user is null")
            return ret
        }
        if (limitUsers == null) {
            logger.ee("retweetedUser is null")
            return ret
        }
        val status_searchAround: Status
        if (data.isBoost) {
            status_searchAround = data.reblog!!
            logger.dd("分類: BT")
            logger.dd("[@${user_thumbnail.acct}] or [@${limitUsers.acct}]")

            val mstUserPage = f.paneInfo.type == PaneType.MST_USER_TOOTS
            if (mstUserPage && user_thumbnail.toScreenNameWIN(f.tabAccountIdWIN.instanceName) == f.paneInfo.param.screenNameWIN) {
                // リツイートしたユーザーのタイムラインなので選択不要
                logger.dd("BTしたユーザーのタイムラインなので選択不要。")
                ret.add(limitUsers, status_searchAround)
                return ret
            } else {
                // リツイートユーザーを追加
                logger.dd("ユーザー選択")
                ret.add(limitUsers, status_searchAround)
            }
        } else {
            logger.dd("分類: 単独")
        }

        // リツイートまたは他ユーザーリツイートしたユーザーを追加
        ret.add(user_thumbnail, data)
        return ret
    }

    /**
     * require throws when the two lists differ in length.
     */
    fun selectSearchAroundTweetsUser(users: ArrayList<Account>, statuses: ArrayList<Status>) {
        if (checkCurrentJobRunning()) return
        require(users.size == statuses.size) { "users.length!=statuses.length(" + users.size + "," + statuses.size + ")" }
        // Deduplicates by account id. Ids keep the order in which they first appear, but each
        // keeps the last Account object seen for it.
        val usersUniq = users.associateBy { it.id }.values.toList()
        if (usersUniq.size == 1) {
            // 選択肢ひとつ はそのまま実行
            startSearch(users[0], statuses[0])


        } else {
            // 複数ユーザーがいるので選択ダイアログを表示する

            MstUserSelectDialog(f.tabAccountIdWIN.instanceName).show(f.activity, usersUniq) { user ->
                val idx = users.indexOfFirst { it.id == user.id }
                // indexOfFirst maps the chosen account back to its first pair; a miss gives -1 and
                // is ignored.
                if (idx >= 0) {
                    startSearch(users[idx], statuses[idx])
                }
            }
        }
    }
}
