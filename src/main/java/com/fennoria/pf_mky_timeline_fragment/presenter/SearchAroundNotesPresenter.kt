/*
 * Runs a search for the notes posted around a chosen note, from a timeline fragment whose pager
 * view model, pane info and account the methods all read. `gatherAroundSearchTarget` builds a
 * parallel list of (user, note) pairs from a timeline item. `selectSearchAroundTweetsUser` removes
 * duplicate users from those pairs and, if more than one user remains, lets the user pick one in
 * `MkyUserSelectDialog`. The chosen pair then goes to `startSearch`, which checks the network and
 * starts `SearchAroundNotesLogic`. Both public entry points first refuse to start while the pager
 * view model reports a running job.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.NetworkUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note
import misskey4j.entity.User

class SearchAroundNotesPresenter(
    private val f: TimelineFragment,
) {
    private val logger: MyLogger = f.logger

    fun startSearch(target: AroundSearchTarget) {
        // Shows a toast and stops if another job is running, so two searches never run at once
        // from here.
        if (checkCurrentJobRunning()) return

        // An empty target comes from `gatherAroundSearchTarget` when the note or renote author is
        // null; only the first pair is searched, so for a renote that is the renoted note and its
        // author.
        if (target.users.isEmpty() || target.statuses.isEmpty()) {
            logger.ee("empty[${target.users}][${target.statuses}]")
            return
        }

        val user = target.users[0]
        val note = target.statuses[0]
        startSearch(user, note)
    }

    internal fun startSearch(
        user: User,
        note: Note,
    ) {
        if (!NetworkUtil.isNetworkAvailable(f.activity)) {
            logger.ww("network unavailable")
            return
        }

        // The screen name is built against this tab's instance name, and the same value goes both
        // to the search logic and to the timeline callback.
        val screenNameWIN = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        SearchAroundNotesLogic(
            f,
            user.id,
            screenNameWIN,
            note.id,
            note.getCreatedAtAsDate(),
            {
                // The `!!` throws NullPointerException if the fragment has no activity when this
                // callback runs.
                val activity = f.fennoRiaActivity!!
                val presenter = LaunchMkyMainActivityPresenter(activity, f.tabAccountIdWIN)
                presenter.showUserTimelineIn(
                    false,
                    user.id, screenNameWIN, false, note.id
                )
            },
            {}
        ).start()
    }

    private fun checkCurrentJobRunning(): Boolean {
        val activity = f.activity
        // Returning true also counts as "handled": callers return at once without doing anything
        // else.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    /**
     * Holds two lists that stay the same length because `add` is the only method that appends to
     * them, so index i of `users` is the author for index i of `statuses`.
     */
    class AroundSearchTarget {
        val users = ArrayList<User>()
        val statuses = ArrayList<Note>()

        fun add(
            user: User,
            status: Note,
        ) {
            users.add(user)
            statuses.add(status)
        }
    }

    fun gatherAroundSearchTarget(
        data: Note,
        user: User?,
    ): AroundSearchTarget {
        val target = AroundSearchTarget()

        // Both authors must be non-null even for a plain note, otherwise the result is an empty
        // target.
        val oriAuthor = data.user
        if (oriAuthor == null) {
            logger.ee("user is null")
            return target
        }
        val retweetRootAuthor = user
        if (retweetRootAuthor == null) {
            logger.ee("retweetedUser is null")
            return target
        }
        // For a renote, the renoted note and its author come first and the renote itself second,
        // so index 0 is the renoted note.
        if (data.isRenote()) {
            val retweetRoot = data.renote!!
            logger.dd("分類: RN")
            logger.dd("[@${oriAuthor.getScreenNameWithHost()}] or [@${retweetRootAuthor.getScreenNameWithHost()}]")

            // ユーザーTLで、RNしたユーザーがそのTLのユーザーの場合は選択不要
            if (f.paneInfo.type == PaneType.MKY_USER_NOTES &&
                oriAuthor.toScreenNameWIN(f.tabAccountIdWIN.instanceName) ==
                f.paneInfo.param.screenNameWIN
            ) {
                logger.dd("RNしたユーザーのタイムラインなので選択不要。")
                // The renoter's own note is left out here, so the target holds just one pair and
                // no user choice is needed.
                target.add(retweetRootAuthor, retweetRoot)
                return target
            }
            logger.dd("ユーザー選択")
            target.add(retweetRootAuthor, retweetRoot)
        } else {
            logger.dd("分類: 単独")
        }
        // A plain note gives a single pair; a renote ends with two pairs.
        target.add(oriAuthor, data)
        return target
    }

    fun selectSearchAroundTweetsUser(
        users: ArrayList<User>,
        statuses: ArrayList<Note>,
    ) {
        if (checkCurrentJobRunning()) return

        // Throws only after the running-job check, so a mismatch is silently ignored while a job
        // is running.
        if (users.size != statuses.size) {
            throw IllegalArgumentException(
                "users.length!=statuses.length(" + users.size + "," + statuses.size + ")"
            )
        }

        // ユーザーIDでuniqueにする
        val map = LinkedHashMap<String, User>()
        // Same-id users collapse to one key that keeps its first position, e.g. ids [1, 2, 1] give
        // a list of two users in the order 1, 2.
        for (user in users) {
            map[user.id] = user
        }
        val userList = map.values.toList()

        // Show dialog (or skip)
        if (userList.size == 1) {
            // 1人の場合は選択ダイアログをスキップ
            val user = users[0]
            // With one distinct user, index 0 is always that user, so the first pair is searched.
            val status = statuses[0]
            startSearch(user, status)
        } else {
            // 複数ユーザーがいる場合は選択ダイアログを表示
            val builder = MkyUserSelectDialog(f.tabAccountIdWIN.instanceName)
            builder.show(f.activity, userList) { user ->
                for (i in 0 until users.size) {
                    // The first index with the picked id wins, so a duplicate user is searched
                    // with the note it was first paired with.
                    if (user.id == users[i].id) {
                        // 周辺を検索
                        startSearch(users[i], statuses[i])
                        break
                    }
                }
            }
        }
    }
}
