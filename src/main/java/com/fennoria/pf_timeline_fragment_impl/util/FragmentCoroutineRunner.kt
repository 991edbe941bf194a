/*
 * Runs a network call for a pager fragment's tab account on the IO dispatcher, inside a progress
 * dialog with account-change detection and the fragment's network-loading handling. Each of the
 * three public entry points builds a Twitter, Mastodon or Misskey client for the tab's account and
 * runs the caller's lambda with that client as receiver. All three delegate to runWithInstance, so
 * they share the same wrapping. The result is nullable, and null also comes back when the fragment
 * has no context.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import com.fennoria.shared_core.util.TPCoroutineRunner
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import misskey4j.Misskey
import twitter4j.Twitter

object FragmentCoroutineRunner {
    suspend fun <T> runWithTwitterInstance(
        impl: PagerFragmentImpl,
        title: String?,
        twitterLogic: suspend Twitter.() -> T?
    ): T? {
        impl.logger.d("${MyLog.callerMethodName}: start")
        return runWithInstance(impl, title) {
            // The client is built inside the background block, so its creation also runs on the IO
            // dispatcher. Twitter uses tabAccountId, while Mastodon and Misskey use
            // tabAccountIdWIN.
            val twitter = Twitter4JUtil.getTwitterInstance(impl.tabAccountId)
            twitter.twitterLogic()
        }
    }

    suspend fun <T> runWithMastodonInstance(
        impl: PagerFragmentImpl,
        title: String?,
        mastodonLogic: suspend MastodonClient.() -> T?
    ): T? {
        impl.logger.d("${MyLog.callerMethodName}: start")
        return runWithInstance(impl, title) {
            val instance = Mastodon4jUtil.getMastodonClient(impl.tabAccountIdWIN, impl.logger)
            instance.mastodonLogic()
        }
    }

    suspend fun <T> runWithMisskeyInstance(
        impl: PagerFragmentImpl,
        title: String?,
        misskeyLogic: suspend Misskey.() -> T?
    ): T? {
        impl.logger.d("${MyLog.callerMethodName}: start")
        return runWithInstance(impl, title) {
            val instance = Misskey4jUtil.getMisskeyInstance(impl.tabAccountIdWIN, impl.logger)
            instance.misskeyLogic()
        }
    }

    private suspend fun <T> runWithInstance(
        impl: PagerFragmentImpl,
        title: String?,
        backgroundLogic: suspend () -> T?
    ): T? {
        // Without a context no dialog can be shown, so the logic is skipped entirely.
        val context = safeGetContext(impl) ?: return null

        return TPCoroutineRunner(context, logger = impl.logger)
            .runWithProgressDialogAndAccountChangeDetection(title, false) {
                FragmentCoroutineUtil.networkLoading(impl) {
                    withContext(Dispatchers.IO) {
                        backgroundLogic()
                    }
                }
            }
    }
}
