/*
 * Opens a new-post screen chosen by the app edition and the current tab's service type. Research
 * and Light editions always go to the official Twitter app. Every other edition gets the service's
 * own compose activity. When a search timeline is showing, its search text is passed in as the
 * body with the whole text preselected. Each in-app compose launch ends with a call to cancelTask.
 */
package com.fennoria.main.presenter

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.domain.EditionType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.shared_core.TPConfig

class CreateNewTweetPresenter(private val tp: FennoRiaInterface) {
    private val logger = tp.logger

    // 本文を組み立てる
    private fun gatherBodyText(): String? {
        // Only a search timeline fragment supplies text. Any other fragment, or none, yields null,
        // and the composer then opens without a body.
        val searchTimelineFragment = tp.getCurrentFragmentAs(SearchTimelineFragmentInterface::class.java)
        return searchTimelineFragment?.searchText
    }

    private fun openComposeActivityForTabServiceType(fragment: PagerFragment?, text: String?) {
        // A null fragment, or a null view model, gives a null service type and falls into the
        // Twitter branch along with Twitter itself.
        when (fragment?.pagerFragmentViewModel?.tabServiceType) {
            ServiceType.Twitter,
            null -> {
                // 機能制限の考慮
                if (TPConfig.useOfficialAppForTweetOperation.value) {
                    // 設定に応じて公式アプリのTweet画面を開く
                    openOfficialTwitterAppComposeActivity(text)
                } else {
                    // 自前Tweet画面
                    val intent = tp.activityProvider.createTweetComposeActivityIntent(tp, tp.viewModel.currentTabAccountIdOrDefault)
                    // The body is fully selected: for "abc" the extras are INIT_CURSOR_START 0 and
                    // INIT_CURSOR_END 3.
                    if (text != null) {
                        intent.putExtra("BODY", text)
                        intent.putExtra("INIT_CURSOR_START", 0)
                        intent.putExtra("INIT_CURSOR_END", text.length)
                    }
                    tp.startActivity(intent)
                    // The official-app path above returns without calling cancelTask; each in-app
                    // compose branch calls it after startActivity.
                    tp.viewModel.cancelTask.call()
                }
            }

            ServiceType.Mastodon -> {
                // TOOT Compose画面を開く
                logger.dd { "tp.viewModel.currentTabAccountIdWIN[${tp.viewModel.currentTabAccountIdWIN}]" }
                // The fragment cannot be null here, because a null fragment selects the Twitter
                // branch. A Mastodon virtual account composes with the main account's id instead
                // of the current tab's id.
                val accountIdWIN = if (fragment!!.pagerFragmentViewModel.isMastodonVirtualAccount) {
                    tp.viewModel.accountProvider.mainAccountIdWIN
                } else {
                    tp.viewModel.currentTabAccountIdWIN
                }
                val intent = tp.activityProvider.createTootComposeActivityIntent(tp, accountIdWIN)
                if (text != null) {
                    intent.putExtra("BODY", text)
                    intent.putExtra("INIT_CURSOR_START", 0)
                    intent.putExtra("INIT_CURSOR_END", text.length)
                }
                tp.startActivity(intent)
                tp.viewModel.cancelTask.call()
            }

            ServiceType.Misskey -> {
                // 【Misskey】Note Compose画面を開く
                val accountIdWIN = tp.viewModel.currentTabAccountIdWIN
                val intent = tp.activityProvider
                    .createNoteComposeActivityIntent(tp, accountIdWIN)
                if (text != null) {
                    intent.putExtra("BODY", text)
                    intent.putExtra("INIT_CURSOR_START", 0)
                    intent.putExtra("INIT_CURSOR_END", text.length)
                }
                // Only a Misskey channel pane adds CHANNEL_ID and CHANNEL_NAME, taken from its
                // pane parameters.
                if (fragment!!.paneType == PaneType.MKY_CHANNEL) {
                    intent.putExtra("CHANNEL_ID", fragment.paneInfo.param.channelId)
                    intent.putExtra("CHANNEL_NAME", fragment.paneInfo.param.channelName)
                }
                tp.startActivity(intent)
                tp.viewModel.cancelTask.call()
            }

            ServiceType.Taittsuu -> {
                val intent = tp.activityProvider.createTaiitsuComposeActivityIntent(tp, tp.viewModel.currentTabAccountIdWIN)
                if (text != null) {
                    intent.putExtra("BODY", text)
                    intent.putExtra("INIT_CURSOR_START", 0)
                    intent.putExtra("INIT_CURSOR_END", text.length)
                }
                tp.startActivity(intent)
                tp.viewModel.cancelTask.call()
            }

            ServiceType.Bluesky -> {
                val intent = tp.activityProvider.createBlueskyPostComposeActivityIntent(tp, tp.viewModel.currentTabAccountIdWIN)
                if (text != null) {
                    intent.putExtra("BODY", text)
                    intent.putExtra("INIT_CURSOR_START", 0)
                    intent.putExtra("INIT_CURSOR_END", text.length)
                }
                tp.startActivity(intent)
                tp.viewModel.cancelTask.call()
            }
        }
    }

    // Tweet画面を開く
    private fun openOfficialTwitterAppComposeActivity(text: String?) {
        // A null text is sent as an empty string; any confirmation is left to
        // OpenOfficialAppPresenter.
        OpenOfficialAppPresenter(tp, tp.logger)
            .openTwitterAppComposeActivityWithConfirm(text ?: "")

    }

    /**
     * 新規ツイート
     */
    fun createNewTweet(fragment: PagerFragment?) {
        val text = gatherBodyText()
        logger.dd({ "text[$text]" })
        // The Research and Light editions ignore the fragment and always use the official app,
        // even when the tab is Mastodon, Misskey, Taittsuu or Bluesky.
        when (tp.viewModel.editionType) {
            EditionType.ついぺんリサーチ,
            EditionType.Light -> {
                // 公式アプリを開く
                openOfficialTwitterAppComposeActivity(text)
            }
            EditionType.たいぺん,
            EditionType.FullFree,
            EditionType.FullPremium,
            EditionType.FullKindle,
            EditionType.ぞーぺん,
            -> {
                // 現在開いているTabに応じたComposeActivityを開く
                openComposeActivityForTabServiceType(fragment, text)
            }
        }
    }

}
