/*
 * Picks which user and note to search around from a note, then opens that user's timeline at the
 * matching note. gatherAroundSearchTarget builds paired user/note lists: for a plain note, the
 * author and the note; for a renote, the passed user with the renoted note, plus the renoting
 * author with the renote unless the pane already shows that author's notes.
 * selectSearchAroundTweetsUser shows a selection dialog when the pairs hold more than one distinct
 * user, otherwise it goes straight to startSearch. startSearch runs SearchAroundNotesLogic, and on
 * a hit launches the user timeline at the found note id. Every entry point except
 * startSearch(user, note) first returns early when checkCurrentJobRunning reports a running job.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.util.NetworkUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note
import misskey4j.entity.User

class SearchAroundNotesPresenter(private val f: LegacyTimelineFragment) {
    private val logger: MyLogger = f.logger

    private fun checkCurrentJobRunning(): Boolean {
        return f.pagerFragmentViewModel.showToastIfCurrentJobRunning()
    }

    /**
     * Holds users and statuses as parallel lists where index i of each belongs together; add
     * appends to both so their sizes stay equal.
     */
    class AroundSearchTarget {
        val users = ArrayList<User>()
        val statuses = ArrayList<Note>()
        fun add(user: User, status: Note) {
            users.add(user)
            statuses.add(status)
        }
    }

    fun gatherAroundSearchTarget(data: Note, user: User?): AroundSearchTarget {
        val nullableUser: User? = data.user

        fun getSearchTargetItemMastodon(data: Note, nullableUser: User?): AroundSearchTarget {
            val target = AroundSearchTarget()

            // A missing author or missing passed user returns an empty target, which
            // startSearch(target) only logs.
            if (nullableUser == null) {
                logger.ee("user is null")
                return target
            }
            val retweetedUser = user ?: run {
                logger.ee("retweetedUser is null")
                return target
            }

            if (isRenote(data)) {
                val renote = data.renote!!
                logger.dd { "分類: RN" }
                logger.dd { "[@${getScreenNameWithHost(nullableUser)}] or [@${getScreenNameWithHost(retweetedUser)}]" }

                // In a user-notes pane whose screen name equals the renoting author's, only the
                // renoted pair is added, so there is nothing to choose.
                if (f.paneInfo.type == PaneType.MKY_USER_NOTES
                    &&
                    nullableUser.toScreenNameWIN(f.tabAccountIdWIN.instanceName) ==
                    f.paneInfo.param.screenNameWIN
                ) {
                    logger.dd { "RNしたユーザーのタイムラインなので選択不要。" }
                    target.add(retweetedUser, renote)
                } else {
                    logger.dd { "ユーザー選択" }
                    // The renoted pair goes first because startSearch(target) searches only index
                    // 0.
                    target.add(retweetedUser, renote)
                    target.add(nullableUser, data)
                }
            } else {
                logger.dd { "分類: 単独" }

                target.add(nullableUser, data)
            }

            return target
        }

    return getSearchTargetItemMastodon(data, nullableUser)
    }

    fun selectSearchAroundTweetsUser(
        users: ArrayList<User>,
        statuses: ArrayList<Note>
    ) {

        fun selectSearchAroundTweetsUserMastodon(
            users: ArrayList<User>,
            statuses: ArrayList<Note>
        ) {
            if (checkCurrentJobRunning()) {
                return
            }

            // Pairs are matched by index, so lists of different length cannot be paired.
            if (users.size != statuses.size) {
                throw IllegalArgumentException("users.length!=statuses.length(" + users.size + "," + statuses.size + ")")
            }

            // ユーザーを選択させるダイアログを表示する
            val userById = users.associateBy { it.id }
            val candidateUsers = userById.values.toList()
            if (candidateUsers.size == 1) {
                // ユーザーが一人だけの場合、選択不要
                val user = users[0]
                val searchTargetNote = statuses[0]
                startSearch(user, searchTargetNote)
            } else {
                MkyUserSelectDialog(f.tabAccountIdWIN.instanceName).show(f.activity, candidateUsers) { selectUser ->
                    for (i in users.indices) {
                        if (selectUser.id == users.get(i).id) {
                            val user = users[i]
                            val searchTargetNote = statuses[i]
                            startSearch(user, searchTargetNote)
                            break
                        }
                    }
                }
            }
        }

        return selectSearchAroundTweetsUserMastodon(users, statuses)
    }
    
    /**
     * Searches only the first pair, for callers that need no user selection.
     */
    fun startSearch(target: AroundSearchTarget) {
        if (checkCurrentJobRunning()) {
            return
        }

        if (target.users.isNotEmpty() && target.statuses.isNotEmpty()) {
            val user = target.users[0]
            val searchTargetNote = target.statuses[0]
            startSearch(user, searchTargetNote)
        } else {
            logger.ee("empty[" + target.users + "][" + target.statuses + "]")
        }
    }

    fun startSearch(user: User, searchTargetNote: Note) {
        // Without a network the search is dropped after a warning and no callback runs.
        if (!NetworkUtil.isNetworkAvailable()) {
            logger.ww("network unavailable")
            return
        }
        logger.dd { "user[" + user.name + "][" + user.id + "], targetNote[" + searchTargetNote.id + "]" }
        val win = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)

        // Called with the id of the note that was found, it opens the user's timeline positioned
        // at that note.
        fun onFound(foundNoteId: String) {
            // 見つかったノートの位置でユーザータイムラインを表示する
            val presenter = LaunchMkyMainActivityPresenter(
                f.fennoRiaActivity!!,
                f.tabAccountIdWIN
            )
            presenter.showUserTimelineIn(
                false,
                user.id,
                win,
                false,
                foundNoteId
            )
        }

        fun onFinished() {
        }

        // Hands the user id, screen name, target note id and its creation date to
        // SearchAroundNotesLogic together with both callbacks; start() begins the search.
        val logic = SearchAroundNotesLogic(
            f,
            user.id,
            win,
            searchTargetNote.id,
            getCreatedAtAsDate(searchTargetNote),
            ::onFound,
            ::onFinished
        )
        logic.start()
    }

}
