/*
 * Collects the ids of every list that the target user is a member of, by paging through the v1
 * list-memberships endpoint with a cursor. loadAsync gets a Twitter instance through the fragment
 * coroutine runner and passes it to the paging loop. Each page request goes through the view
 * model's rate-limit delegate and then through the API gate, which shares the view model's logger.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.User
import twitter4j.UserList

class UserListOwnershipsLoadUseCase constructor(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    val mTargetUser: User,
) {
    val logger: MyLogger = pagerFragmentViewModel.logger

    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): LongArray {
        // A cursor of -1 asks for the first page. The loop stops once the returned nextCursor is
        // not positive, so a single-page result with nextCursor 0 makes exactly one request.
        var cursor: Long = -1
        val listIds: ArrayList<Long> = arrayListOf()

        // Follow the cursor until all pages have been fetched
        do {
            MyLog.ii("getUserListMemberships[${mTargetUser.screenName}] cursor[$cursor]")

            val list: PagableResponseList<UserList> = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                null,
                "getUserListMemberships",
                false,
            ) {
                with(TPTwitterAPIGate(logger)) {
                    call("v1.getUserListMemberships") {
                        twitter.getV1().getUserListMemberships(mTargetUser.id, cursor, true)
                    }
                }
            }
            // Ids from each page are appended in the order they arrive, so the result keeps the
            // page order.
            for (userList in list) {
                listIds.add(userList.id)
            }
            cursor = list.nextCursor
            MyLog.ii(" getUserListMemberships, updated cursor[$cursor]")
        } while (cursor > 0)

        return listIds.toLongArray()
    }

    suspend fun loadAsync(): LongArray? {
        // The nullable result is whatever runWithTwitterInstance returns, so callers must handle
        // null as well as an empty array.
        return FragmentCoroutineRunner(pagerFragmentViewModel).runWithTwitterInstance(null) {
            doInBackgroundWithInstanceFragment(it)
        }
    }
}
