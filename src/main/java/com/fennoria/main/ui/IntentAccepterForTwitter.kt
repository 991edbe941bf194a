package com.fennoria.main.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.main.twitter_intent_accepter.Result
import com.fennoria.main.twitter_intent_accepter.TwitterIntentDispatcher
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * Takes the twitter.com / x.com links opened from other apps (VIEW intents), opens the app's own
 * screen for each (the main screen's user, tweet, search and lists decks, the tweet compose screen)
 * and closes. What the app has no screen for goes to the in-app browser: a VIEW intent on the same
 * link would come back here.
 */
class IntentAccepterForTwitter : Activity() {

    private val activityProvider: ActivityProvider by inject()

    private val logger = MyLogger("[IntentAccepterForTwitter]: ")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        logger.dd { "uri[$uri]" }
        if (uri != null) {
            startActivity(createIntent(uri))
        }
        finish()
    }

    private fun createIntent(uri: Uri): Intent {
        // the main account (as the photo share handler does)
        val accountId = AccountId.DEFAULT
        return when (val result = TwitterIntentDispatcher().dispatch(uri)) {
            Result.Tweet, Result.Share -> activityProvider.createTweetComposeActivityIntent(this, accountId).apply {
                putExtra("BODY", listOfNotNull(uri.getQueryParameter("text"), uri.getQueryParameter("url")).joinToString(" "))
            }
            is Result.UserTimeline -> createUserTimelineIntent(accountId, result.screenName.rawValue)
            is Result.Status -> result.statusId.toLongOrNull()?.let {
                activityProvider.createMainActivityIntentForTweet(this, accountId, it)
            } ?: createBrowserIntent(uri)
            is Result.Search -> activityProvider.createMainActivityIntentForTwitter(this, DeckType.TW_SEARCH, accountId).apply {
                putExtra("TARGET_DATA", result.query)
            }
            // the app opens a list by its id, not by its slug: the owner's lists, which hold it
            is Result.List -> activityProvider.createMainActivityIntentForTwitter(this, DeckType.TW_LISTS, accountId).apply {
                putExtra("TARGET_DATA", result.screenName.rawValue)
            }
            // /intent/user?screen_name={screenName}; by user_id only the browser
            Result.User -> uri.getQueryParameter("screen_name")?.let { createUserTimelineIntent(accountId, it) }
                ?: createBrowserIntent(uri)
            Result.Retweet, Result.Like, Result.OtherTwitterUrl -> createBrowserIntent(uri)
            is Result.Failure -> {
                logger.ww(result.message)
                createBrowserIntent(uri)
            }
        }
    }

    private fun createUserTimelineIntent(accountId: AccountId, screenName: String): Intent =
        activityProvider.createMainActivityIntentForTwitter(this, DeckType.TW_USERTIMELINE, accountId).apply {
            putExtra("TARGET_DATA", screenName)
        }

    private fun createBrowserIntent(uri: Uri): Intent =
        activityProvider.createInternalClassicBrowserIntent(this, uri.toString(), null)
}
