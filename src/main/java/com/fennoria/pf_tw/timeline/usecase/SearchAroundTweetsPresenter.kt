/*
 * Turns a tapped timeline tweet into a search for the tweets posted around it, then runs that
 * search in the app or through the official app. gatherAroundSearchTarget builds paired lists of
 * candidate users and statuses. searchAroundTweets then either starts with the single candidate or
 * lets the user pick among distinct authors, and both paths end in startSearch(user, status). That
 * method runs SearchAroundTweetsLogic when the tab account passes the remote-config check, and
 * otherwise builds a time-bounded search URL. startPager reuses SearchAroundTweetsLogic for a
 * pager item and reloads the fragment's list from the database on success.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.annotation.SuppressLint
import android.widget.Toast
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core_tw.listdata.SearchAroundTweetsPagerListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.pf_tw.R
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_tw.TwUserSelectDialog
import com.fennoria.pf_tw.timeline.loader.UserTweetsDBLoader
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import com.fennoria.shared_core.util.getStatusUrl
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import twitter4j.Status
import twitter4j.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class SearchAroundTweetsPresenter(private val f: LegacyTimelineFragment) {
    /**
     * Shares the fragment's logger, so messages from this presenter appear with the fragment's
     * own.
     */
    private val logger: MyLogger = f.logger

    /**
     * Keeps users and statuses as two lists of equal length, where index i of one belongs with
     * index i of the other; add appends to both together, which keeps that pairing.
     */
    class AroundSearchTarget {
        val users = ArrayList<User>()
        val statuses = ArrayList<Status>()
        fun add(user: User, status: Status) {
            users.add(user)
            statuses.add(status)
        }
    }

    /**
     * Returns one entry per candidate, and either null check yields an empty target, which
     * startSearch later rejects. Counts: a plain tweet gives 1 entry, a tweet quoting another
     * gives 2, and a plain retweet gives 2, or 1 in the retweeter's own user-tweet pane. A retweet
     * of a quote gives 3.
     */
    fun gatherAroundSearchTarget(data: Status, user: User?): AroundSearchTarget {
        val searchTarget = AroundSearchTarget()
        val retweetedUser = data.user
        if (retweetedUser == null) {
            logger.ee("user is null")
            return searchTarget
        }
        user ?: run {
            logger.ee("retweetedUser is null")
            return searchTarget
        }

        ///////////////////////////////////////////////////////////////////////////////
        // リツイート
        ///////////////////////////////////////////////////////////////////////////////

        if (data.isRetweet) { // したツイートがリツイート
            val retweet: Status = data.retweetedStatus!! // リツイートで元ツイートがnullなわけないので強制
            val quoted = retweet.quotedStatus

            if (quoted == null) {
                logger.dd("ツイート分類: リツイート")
                logger.dd("[@" + retweetedUser.screenName + "] or [@" + user.screenName + "]")

                // In the user-tweet pane of the account whose name matches data.user, only the
                // retweeted post is offered, so no selection dialog follows.
                if (f.paneInfo.type == PaneType.TW_USER_TWEET) {
                    if (retweetedUser.screenName == f.paneInfo.param.screenName?.rawValue) {
                        logger.dd("RTしたユーザーのタイムラインなので選択不要。")
                        searchTarget.add(user, retweet)
                        return searchTarget
                    }
                }

                logger.dd("ユーザー選択")
                searchTarget.add(user, retweet)

            } else {        // 引用ツイートのリツイート
                logger.dd("ツイート分類: 引用ツイートのリツイート")
                val quotedUser = quoted.user!!

                logger.dd("[@" + retweetedUser.screenName + "] or [@" + user.screenName + "] or [" + quotedUser.screenName + "]")

                // No return here, so the retweeting account and the retweet status are appended
                // after the branch, making three entries.
                searchTarget.add(user, retweet)
                searchTarget.add(quotedUser, quoted)
            }
        } else {
            // リツイートではない場合、自分または引用ツイートであることが多い

            val quoted = data.quotedStatus
            if (quoted != null) {
                logger.dd("ツイート分類: ツイート、引用ツイート")
                val quotedUser = quoted.user!!
                logger.dd("[@" + retweetedUser.screenName + "] or [@" + quotedUser.screenName + "]")
                // Returns early so this tweet is not appended a second time below.
                searchTarget.add(retweetedUser, data)
                searchTarget.add(quotedUser, quoted)
                return searchTarget
            }

            logger.dd("ツイート分類: 単独ツイート")
        }

        // 自身のツイートも対象とする
        searchTarget.add(retweetedUser, data)
        return searchTarget
    }

    fun searchAroundTweets(target: AroundSearchTarget?) {
        // A null target does nothing.
        target?: return
        val activity = f.activity

        // Refuses to start while the pager view model reports a running job, and shows a toast
        // instead.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // Zero or one entry goes straight to startSearch, which logs and ignores an empty target.
        // Larger targets may still collapse to one user after deduplication.
        if (target.users.size <= 1) {
            startSearch(target)
        } else {
            selectSearchAroundTweetsUser(target.users, target.statuses)
        }
    }

    fun startSearch(target: AroundSearchTarget) {
        if (target.users.isEmpty() || target.statuses.isEmpty()) {
            logger.ee("empty[${target.users}][${target.statuses}]")
            return
        }

        // Only the first pair is used.
        val user = target.users[0]
        val status = target.statuses[0]
        startSearch(user, status)
    }

    fun startSearch(user: User, searchTargetStatus: Status) {
        // Without a network the search is dropped after a warning, and no toast is shown.
        if (!NetworkUtil.isNetworkAvailable()) {
            logger.ww("network unavailable")
            return
        }

        // Permitted accounts run the in-app search and, on success, open the author's timeline
        // positioned at the target status id. Every other account is sent to the official app
        // instead.
        if (RemoteConfigRestrictionUtil.isUserTimelinePermittedOrSpecialAccountId(
                logger,
                f.tabAccountId
            )
        ) {
            // 許可されているアカウントID
            SearchAroundTweetsLogic(this.f,
                user.id,
                ScreenName(user.screenName),
                searchTargetStatus.id,
                searchTargetStatus.createdAt,
                mOnSuccessLogic = {
                    LaunchTwMainActivityPresenter(f.fennoRiaActivity!!)
                        .showUserTimelineIn(ScreenName(user.screenName), false, searchTargetStatus.id)
                },
                mOnFailedLogic = {
                }).start()
        } else {
            // 非許可のアカウントID（公式アプリ呼び出しのみ）
            showAroundTweetSearchByOfficialApp(searchTargetStatus)
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showAroundTweetSearchByOfficialApp(status: twitter4j.Status) {
        val id_long: Long = status.id
        val timestamp_offset: Long = 1_288_834_974_657L
        // Shifts the id right 22 bits and adds the fixed offset to get the millisecond time that
        // the log labels as the tweet time. Adding 3 hours, 10,800,000 ms, gives the search's
        // upper bound.
        val timeMsec = (id_long.shr(22)) + timestamp_offset
        val untilTimeMsec = timeMsec + (3 * 60 * 60) * 1000 + (0)

        val maxId = ((untilTimeMsec - timestamp_offset).shl(22))

        val screenName = status.user?.screenName ?: "unknown_user"

        val d = Date(untilTimeMsec)
        // Formats the upper bound in GMT with a "_GMT" suffix, so the query reads "from:name
        // until:" followed by that time.
        val sdf = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val dateStr = sdf.format(d) + "_GMT"
        val untilStr = "from:$screenName" + " until:" + dateStr

        // Only the query text is URL-encoded; f=live is added as a separate parameter.
        val searchQuery = "https://twitter.com/search?q=" + StringUtil.urlEncodeNN(untilStr) + "&f=live"

        MyLog.dd(
            "url[${status.getStatusUrl()}] => id[$id_long]"
                    + ", ツイート時刻[$timeMsec]"
                    + ", 3時間後[$untilTimeMsec]"
                    + ", maxId[$maxId]"
                    + ", url[$searchQuery]"
        )

        OpenOfficialAppPresenter(f.requireActivity(), f.logger).openTwitterAppWithConfirm(searchQuery)
    }

    /**
     * Selection relies on matching indices, so lists of different length are rejected with an
     * exception.
     */
    private fun selectSearchAroundTweetsUser(users: ArrayList<User>, statuses: ArrayList<Status>) {
        if (users.size != statuses.size) {
            throw IllegalArgumentException("users.length!=statuses.length("+ users.size + "," + statuses.size + ")")
        }

        // ユーザー重複除去
        val uniqueUsers = mutableMapOf<Long, twitter4j.User>()
        for (user in users) {
            uniqueUsers[user.id] = user
        }
        val uniqueUsersList = uniqueUsers.values.toList()

        // For example, an account retweeting its own tweet yields two entries with one id, and the
        // first pair, holding the retweeted status, is searched without a dialog.
        if (uniqueUsersList.size == 1) {
            // 選択肢なしで進む
            startSearch(users[0], statuses[0])

        } else {
            val dialog = TwUserSelectDialog()
            dialog.show(f.activity, uniqueUsersList) {
                // The first index with the chosen id wins, so a user listed twice is searched with
                // the status added first.
                for (i in users.indices) {
                    if (it.id == users[i].id) {
                        startSearch(users[i], statuses[i])
                        break
                    }
                }
            }
        }
    }

    /**
     * Applies the same busy and network checks as the user-started search, then runs the search
     * for the data stored in a pager list item.
     */
    fun startPager(data: SearchAroundTweetsPagerListData, position: Int) {
        logger.dd("")
        val activity = f.activity
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            logger.ww("network unavailable")
            return
        }

        // 前後ツイート処理
        SearchAroundTweetsLogic(
            f,
            data.userId,
            data.screenName,
            data.targetStatusId,
            data.targetStatusCreatedAt,
            mOnSuccessLogic = {
                f.viewModel.statusListOperator.clear()
                f.setSwipeRefreshLayoutRefreshing(false)
                f.viewModel.notifyListDataChanged()
                f.coroutineTarget.launch {
                    val loader = UserTweetsDBLoader(f)
                    loader.loadDbAsync()
                }

            },
            mOnFailedLogic = {
                f.setSwipeRefreshLayoutRefreshing(false)
            }).start()

        // Marks the pager item as loading right after the search is started, without waiting for
        // its outcome, and redraws that item.
        data.pagerLoading = true
        f.notifyPagerItemChanged(position)
    }

}
