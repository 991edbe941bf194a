/*
 * Other modules call these factories and helpers instead of referencing the activities directly,
 * and all but three members return an Intent for the caller to start. Accounts come in as either
 * AccountId or AccountIdWIN, and list ids as Long or String, depending on the method, so a caller
 * must pick the method whose parameter types match the values it holds. The three exceptions
 * return a MLKitTranslationPresenter or nothing at all.
 */
package com.fennoria.shared_api

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import jp.quasatro.util.MyLogger

/**
 * Builds the intents of the app's activities, so that modules can open screens they do not
 * depend on.
 */
interface ActivityProvider {

    // -------------------------------------------------------------------------------------
    // main

    /**
     * Opens the main activity as it starts by itself (the current account's tabs).
     */
    fun createMainActivityIntent(context: Context): Intent

    /**
     * Takes a plain AccountId where the next overload takes AccountIdWIN, and has its own name.
     */
    fun createMainActivityIntentForTwitter(context: Context, deckType: DeckType, accountId: AccountId): Intent

    /**
     * Overloads the one-argument createMainActivityIntent; passing deckType and accountIdWIN
     * selects this version.
     */
    fun createMainActivityIntent(context: Context, deckType: DeckType, accountIdWIN: AccountIdWIN): Intent

    /**
     * Opens the main activity on the tab described by paneInfo.
     */
    fun createMainActivityIntentWithPaneInfo(context: Context, accountIdWIN: AccountIdWIN, paneInfo: PaneInfo): Intent

    /**
     * instanceName is a plain String here, while the custom emoji picker below takes the
     * InstanceName type.
     */
    fun createMainActivityIntentForMstLocalTimeline(context: Context, instanceName: String): Intent

    /**
     * Identifies the tweet by an AccountId and a Long statusId.
     */
    fun createMainActivityIntentForTweet(context: Context, accountId: AccountId, statusId: Long): Intent

    fun createRestartActivityIntent(context: Context): Intent

    // -------------------------------------------------------------------------------------
    // compose

    fun createTweetComposeActivityIntent(context: Context?, accountId: AccountId): Intent

    /**
     * context is nullable in all four compose methods, unlike the publish methods that follow
     * them.
     */
    fun createTootComposeActivityIntent(context: Context?, accountIdWIN: AccountIdWIN): Intent

    fun createNoteComposeActivityIntent(context: Context?, accountIdWIN: AccountIdWIN): Intent

    fun createBlueskyPostComposeActivityIntent(context: Context?, accountIdWIN: AccountIdWIN): Intent

    fun createTwitterPublishActivityIntent(context: Context, accountId: AccountId): Intent

    fun createMastodonPublishActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent

    fun createMisskeyPublishActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent

    fun createBlueskyPublishActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent

    fun createTaiitsuComposeActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent

    /**
     * Only screenName may be null; userId and replyToMessageId are Long.
     */
    fun createMessageComposeActivityIntent(
        context: Context?,
        accountId: AccountId,
        screenName: String?,
        userId: Long,
        replyToMessageId: Long
    ): Intent

    fun createCustomEmojiPickerActivityIntent(context: Context, instanceName: InstanceName, serviceType: ServiceType): Intent

    // -------------------------------------------------------------------------------------
    // lists

    fun createListEditActivityIntent(context: Context, listId: Long): Intent

    /**
     * listId is a String together with an account, whereas createListEditActivityIntent takes a
     * Long and no account.
     */
    fun createMstListEditActivityIntent(context: Context, listId: String, accountIdWIN: AccountIdWIN): Intent

    fun createMkyListEditActivityIntent(context: Context, listId: String, accountIdWIN: AccountIdWIN): Intent

    // -------------------------------------------------------------------------------------
    // viewers and tools

    fun createTweetSelectActivityIntent(context: Context, firstVisiblePosition: Int, positionY: Int, showFollowCount: Boolean): Intent

    /**
     * Returns a presenter, not an Intent; the caller receives the translated result only through
     * onTranslated.
     */
    fun createMLKitTranslationPresenter(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onTranslated: (TranslatedText) -> Unit
    ): MLKitTranslationPresenter

    /**
     * Returns nothing and acts on the given Activity.
     */
    fun showAllTranslationModels(activity: Activity)

    /**
     * Of the strings, only saveFileName may be null.
     */
    fun createMoviePlayerActivityIntent(context: Context, url: String, movieUrl: String, title: String, saveFileName: String?): Intent

    fun createImageViewerActivityIntent(context: Context, param: ImageViewerMediaParam): Intent

    /**
     * Returns nothing; isEnabled is the state to set for the image viewer activity.
     */
    fun setImageViewerActivityEnabledState(context: Context, isEnabled: Boolean)

    /**
     * configMode selects the settings screen; the ConfigMode values run from 2 (PUBLISH) to 7
     * (TRANSLATION).
     */
    fun createConfigActivityIntent(context: Context, configMode: ConfigMode): Intent

    fun createTextSelectorActivityIntent(context: Context, text: String): Intent

    /**
     * Returns an Intent like the others, even though the name leaves out the word.
     */
    fun createNetworkWaterfallChartActivity(context: Context, createdInMsec: Long): Intent

    /**
     * browserUrl may be null; url may not.
     */
    fun createInternalClassicBrowserIntent(context: Context, url: String, browserUrl: String?): Intent

    // -------------------------------------------------------------------------------------
    // login

    fun createLoginToMisskeyActivityIntent(context: Context): Intent

    fun createLoginToBlueskyActivityIntent(context: Context): Intent

    fun createLoginToMastodonActivityIntent(context: Context): Intent

    /**
     * Takes a callbackUrl, unlike the login methods above, which need only a Context.
     */
    fun createLoginActivityIntent(context: Context, callbackUrl: String): Intent

    fun createOAuth2ActivityIntent(context: Context): Intent

    /**
     * Like createLoginActivityIntent it takes a callbackUrl, plus the forceLogin flag.
     */
    fun createOAuthActivityIntent(context: Context, forceLogin: Boolean, callbackUrl: String): Intent
}
