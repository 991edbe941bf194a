/*
 * Fetches the friendship relationship between the account bound to a Twitter instance and a target
 * screen name, so callers can tell whether a direct message may be sent. checkAsync runs the
 * lookup through runWithTwitterInstance with a "Loading..." label, and the request is wrapped by
 * lastTwitterRequestDelegate.withProfile under "showFriendship". The lookup yields null when no
 * screen name was given or when it equals the tab account's own.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.domain.ScreenName
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import twitter4j.Relationship
import twitter4j.Twitter

class DirectMessageSendableCheckUseCase(
    private val f: PagerFragmentImpl,
    private val mScreenName: ScreenName?
) {
    private val logger = f.logger
    suspend fun checkAsync(): Relationship? {
        return FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance("Loading...") { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }

    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): Relationship? {
        if (mScreenName != null) {
            val tabAccountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
            // If the tab account's screen name is null, the comparison is against null, so any
            // non-null target goes on to the lookup.
            if (mScreenName != tabAccountScreenNameWIN?.screenName) {
                return f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "showFriendship", false) {
                    // The source side is the screen name of the instance's own account.
                    twitter.showFriendship(
                        twitter.screenName,
                        mScreenName.rawValue
                    )
                }
            }
        }
        logger.dd("no screenname (may be me?)")
        return null
    }
}
