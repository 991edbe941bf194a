/*
 * Collects the IDs of every list the target user is a member of. loadAsync obtains a Twitter
 * instance through FragmentCoroutineRunner and runs the paging loop with it. Each page request
 * goes through the view model's rate-limit delegate. IDs are gathered across all cursor pages into
 * a primitive array.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import jp.quasatro.util.MyLog
import twitter4j.Twitter
import twitter4j.User

class UserListOwnershipsLoadUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetUser: User
) {
    /**
     * Background での取得処理
     */
    suspend fun loadAsync(): LongArray? {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
            return@runWithTwitterInstance doInBackgroundWithInstanceFragment(twitter, f)
        }
    }

    fun doInBackgroundWithInstanceFragment(
        twitter: Twitter, f: PagerFragmentImpl): LongArray? {
        val list = ArrayList<Long>()
        // cursor=-1 で開始する
        var cursor = -1L
        // A do-while loop makes the first request with cursor -1 even before any cursor is known.
        // Paging stops once nextCursor is zero or negative.
        do {
            // ユーザーが追加されているリストを取得
            MyLog.ii("getUserListMemberships[" + mTargetUser.screenName + "] cursor[" + cursor + "]")
            val response = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                null,
                "getUserListMemberships",
                false
            ) {
                twitter.getUserListMemberships(mTargetUser.id, cursor, true)
            }

            // IDs are appended in page order; nothing here removes duplicates.
            response.forEach {
                list.add(it.id)
            }
            cursor = response.nextCursor
            MyLog.ii(" getUserListMemberships, updated cursor[$cursor]")
        } while (cursor > 0)

        // Copies the boxed list into a LongArray. A user who belongs to no lists gets a
        // zero-length array from this method, not null.
        val ls = LongArray(list.size)
        for (i in list.indices) {
            ls[i] = list[i]
        }
        return ls
    }
}
