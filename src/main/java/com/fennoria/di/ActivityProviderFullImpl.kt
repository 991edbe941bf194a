/*
 * Implements ActivityProvider by building explicit Intents for the app's screens, putting each
 * screen's parameters into string-keyed extras, and by forwarding a few calls (translation
 * presenter, image viewer, login, restart) to the target classes. Main-deck intents share
 * FENNORIA_TYPE, ACCOUNT_ID and TAB_INSTANCE_NAME, while compose intents use ACCOUNT_ID and
 * INSTANCE_NAME. Extras are looked up by exact key and value type, so a key string or type changed
 * here has to change in the receiving screen as well. Several methods build on one another: the
 * pane and tweet intents extend the main-deck overloads, and the publish intents return the
 * compose ones.
 */
package com.fennoria.di

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.fennoria.FennoRia
import com.fennoria.classic_browser.ClassicBrowserActivity
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.compose.MessageComposeActivity
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivity
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import com.fennoria.imageviewer.ImageViewerActivity
import com.fennoria.inline_translation_impl.MLKitTranslationDelegate
import com.fennoria.inline_translation_impl.MLKitTranslationPresenterImpl
import com.fennoria.login.ui.LoginActivity
import com.fennoria.login_fediverse.LoginToFediverseActivity
import com.fennoria.login_fediverse.LoginToFediverseActivityViewModel
import com.fennoria.login_tw.OAuth2Activity
import com.fennoria.login_tw.OAuthActivity
import com.fennoria.main.ui.RestartActivity
import com.fennoria.main.ui.TextSelectorActivity
import com.fennoria.main.ui.TweetSelectActivity
import com.fennoria.mky_list_edit.MkyListEditActivity
import com.fennoria.movieplayer.MoviePlayerActivity
import com.fennoria.mst_list_edit.MstListEditActivity
import com.fennoria.network_waterfall_chart.NetworkWaterfallChartActivity
import com.fennoria.publish_bsky.BlueskyPostComposeActivity
import com.fennoria.publish_mky.NoteComposeActivity
import com.fennoria.publish_mst.TootComposeActivity
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.MLKitTranslationPresenter
import com.fennoria.tw_list_edit.ListEditActivity

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

class ActivityProviderFullImpl : ActivityProvider {

    override fun createMainActivityIntent(context: Context): Intent {
        // No extras are set, so every key the overloads below add is absent from this intent.
        return Intent(context, FennoRia::class.java)
    }

    override fun createMainActivityIntentForTwitter(
        context: Context,
        deckType: DeckType,
        accountId: AccountId
    ): Intent {
        return Intent(context, FennoRia::class.java).apply {
            // The deck type and account travel as their rawValue, not as the wrapper objects, so
            // the receiver has to map the raw values back.
            putExtra("FENNORIA_TYPE", deckType.rawValue)
            putExtra("ACCOUNT_ID", accountId.rawValue)
        }
    }

    override fun createMainActivityIntent(
        context: Context,
        deckType: DeckType,
        accountIdWIN: AccountIdWIN
    ): Intent {
        return Intent(context, FennoRia::class.java).apply {
            putExtra("FENNORIA_TYPE", deckType.rawValue)
            // Uses the same ACCOUNT_ID key as the Twitter overload and adds the instance name
            // under TAB_INSTANCE_NAME, the key the Mastodon and Misskey list-edit intents also
            // use.
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
            putExtra("TAB_INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        }
    }

    /**
     * The main activity builds a one-tab deck (ANY_ONE_TAB) from the pane's JSON.
     */
    override fun createMainActivityIntentWithPaneInfo(
        context: Context,
        accountIdWIN: AccountIdWIN,
        paneInfo: PaneInfo
    ): Intent {
        // Reuses the AccountIdWIN overload, so the result carries FENNORIA_TYPE, ACCOUNT_ID and
        // TAB_INSTANCE_NAME plus the pane serialized by toJsonText.
        return createMainActivityIntent(context, DeckType.ANY_ONE_TAB, accountIdWIN).apply {
            putExtra("PANE_INFO_JSON", paneInfo.toJsonText())
        }
    }

    /**
     * No account is named: the deck binds the local timeline to the instance.
     */
    override fun createMainActivityIntentForMstLocalTimeline(context: Context, instanceName: String): Intent {
        return Intent(context, FennoRia::class.java).apply {
            putExtra("FENNORIA_TYPE", DeckType.MST_LOCAL_TIMELINE.rawValue)
            // Here the instance name is a plain String put as is, unlike the other methods, which
            // unwrap InstanceName.rawValue.
            putExtra("TAB_INSTANCE_NAME", instanceName)
        }
    }

    override fun createMainActivityIntentForTweet(context: Context, accountId: AccountId, statusId: Long): Intent {
        // Built on the Twitter overload, so FENNORIA_TYPE is TW_TWEET_DETAIL and ACCOUNT_ID is
        // set; the Long id is stored as a String, e.g. 1234567890L becomes "1234567890", and must
        // be read back with getStringExtra.
        return createMainActivityIntentForTwitter(context, DeckType.TW_TWEET_DETAIL, accountId).apply {
            // The tweet detail deck reads the status id as TARGET_DATA.
            putExtra("TARGET_DATA", statusId.toString())
        }
    }

    override fun createTweetSelectActivityIntent(
        context: Context,
        firstVisiblePosition: Int,
        positionY: Int,
        showFollowCount: Boolean
    ): Intent {
        return Intent(context, TweetSelectActivity::class.java).apply {
            // Each value keeps its Kotlin type in the extras, two Ints and a Boolean, so the
            // receiver has to read them with getIntExtra and getBooleanExtra.
            putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition)
            putExtra("POSITION_Y", positionY)
            putExtra("SHOW_FOLLOW_COUNT", showFollowCount)
        }
    }

    override fun createMLKitTranslationPresenter(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onTranslated: (TranslatedText) -> Unit
    ): MLKitTranslationPresenter {
        // Only constructs the presenter; the arguments are passed through by name, and
        // onTranslated is handed over, not called here.
        return MLKitTranslationPresenterImpl(
            context = context,
            coroutineTarget = coroutineTarget,
            logger = logger,
            target = target,
            onTranslated = onTranslated,
        )
    }

    override fun showAllTranslationModels(activity: Activity) {
        MLKitTranslationDelegate.showAllTranslationModels(activity)
    }

    override fun createMoviePlayerActivityIntent(
        context: Context,
        url: String,
        movieUrl: String,
        title: String,
        saveFileName: String?
    ): Intent {
        return Intent(context, MoviePlayerActivity::class.java).apply {
            putExtra("LOCATION", url)
            putExtra("MOVIE_URL", movieUrl)
            putExtra("TITLE", title)
            // A null saveFileName still writes the key with a null value, so hasExtra is true but
            // getStringExtra returns null.
            putExtra("SAVE_FILENAME", saveFileName)
        }
    }

    override fun createImageViewerActivityIntent(
        context: Context,
        param: ImageViewerMediaParam
    ): Intent {
        // The image viewer builds its own intent from the param, so none of its extra keys are
        // chosen here.
        return ImageViewerActivity.createIntent(context, param)
    }

    override fun setImageViewerActivityEnabledState(context: Context, isEnabled: Boolean) {
        // Passes the flag straight to ImageViewerActivity; nothing is stored in this class.
        ImageViewerActivity.setImageViewerActivityEnabledState(context, isEnabled)
    }

    override fun createConfigActivityIntent(context: Context, configMode: ConfigMode): Intent {
        return Intent(context, ConfigActivity::class.java).apply {
            // This key is mixed case, unlike most keys here, and the mode travels as
            // configMode.value.
            putExtra("ConfigMode", configMode.value)
        }
    }

    override fun createLoginToMisskeyActivityIntent(context: Context): Intent {
        // The three fediverse logins open the same activity and differ only in the InitialTabType
        // passed to it.
        return LoginToFediverseActivity.createIntent(context, LoginToFediverseActivityViewModel.InitialTabType.Misskey)
    }

    override fun createLoginToBlueskyActivityIntent(context: Context): Intent {
        return LoginToFediverseActivity.createIntent(context, LoginToFediverseActivityViewModel.InitialTabType.Bluesky)
    }

    override fun createLoginToMastodonActivityIntent(context: Context): Intent {
        return LoginToFediverseActivity.createIntent(context, LoginToFediverseActivityViewModel.InitialTabType.Mastodon)
    }

    override fun createLoginActivityIntent(context: Context, callbackUrl: String): Intent {
        return LoginActivity.createIntent(context, callbackUrl)
    }

    override fun createTextSelectorActivityIntent(context: Context, text: String): Intent {
        return Intent(context, TextSelectorActivity::class.java).apply {
            putExtra("TEXT", text)
        }
    }

    override fun createNetworkWaterfallChartActivity(context: Context, createdInMsec: Long): Intent {
        return Intent(context, NetworkWaterfallChartActivity::class.java).apply {
            // The timestamp goes in as a Long in milliseconds; reading CREATED_AT with getIntExtra
            // would miss it and return the default.
            putExtra("CREATED_AT", createdInMsec)
        }
    }

    override fun createInternalClassicBrowserIntent(context: Context, url: String, browserUrl: String?): Intent {
        // Logs both URLs at debug level before the intent is built; a null browserUrl is stored as
        // a null extra under its key.
        MyLog.dd("url[$url], browserUrl[$browserUrl]")
        return Intent(context, ClassicBrowserActivity::class.java).apply {
            putExtra("LOCATION", url)
            putExtra("BROWSER_URL", browserUrl)
        }
    }

    override fun createOAuth2ActivityIntent(context: Context): Intent {
        return Intent(context, OAuth2Activity::class.java)
    }

    override fun createOAuthActivityIntent(
        context: Context,
        forceLogin: Boolean,
        callbackUrl: String
    ): Intent {
        return Intent(context, OAuthActivity::class.java).apply {
            // FORCE_LOGIN is a Boolean, and CallbackUrl uses a mixed-case key that differs from
            // the upper-case keys used elsewhere.
            putExtra("FORCE_LOGIN", forceLogin)
            putExtra("CallbackUrl", callbackUrl)
        }
    }

    override fun createTootComposeActivityIntent(context: Context?, accountIdWIN: AccountIdWIN): Intent {
        return Intent(context, TootComposeActivity::class.java).apply {
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
            putExtra("INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        }
    }

    override fun createNoteComposeActivityIntent(context: Context?, accountIdWIN: AccountIdWIN): Intent {
        return Intent(context, NoteComposeActivity::class.java).apply {
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
            putExtra("INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        }
    }

    override fun createBlueskyPostComposeActivityIntent(context: Context?, accountIdWIN: AccountIdWIN): Intent {
        return Intent(context, BlueskyPostComposeActivity::class.java).apply {
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
            putExtra("INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        }
    }

    // The publish intents open the compose screens.
    override fun createTwitterPublishActivityIntent(context: Context, accountId: AccountId): Intent {
        // Gives the same extras as the compose intent; the non-null Context is passed to the
        // overload that accepts a nullable one.
        return createTweetComposeActivityIntent(context, accountId)
    }

    override fun createMastodonPublishActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent {
        return createTootComposeActivityIntent(context, accountIdWIN)
    }

    override fun createMisskeyPublishActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent {
        return createNoteComposeActivityIntent(context, accountIdWIN)
    }

    override fun createBlueskyPublishActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent {
        return createBlueskyPostComposeActivityIntent(context, accountIdWIN)
    }

    override fun createTaiitsuComposeActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent {
        throw IllegalStateException("No Taiitsu compose activity is in these sources")
    }

    override fun createMessageComposeActivityIntent(
        context: Context?,
        accountId: AccountId,
        screenName: String?,
        userId: Long,
        replyToMessageId: Long
    ): Intent {
        return Intent(context, MessageComposeActivity::class.java).apply {
            // The keys MessageReplyData.loadFromExtras reads; -1 is no reply.
            putExtra("ACCOUNT_ID", accountId.rawValue)
            // A null screenName is still written under its key, with a null value.
            putExtra("RECIPIENT_SCREEN_NAME", screenName)
            // userId and replyToMessageId are Longs and have to be read back as Longs.
            putExtra("RECIPIENT_ID", userId)
            putExtra("REPLY_TO_MESSAGE_ID", replyToMessageId)
        }
    }

    /**
     * Twitter list ids are Longs and are put directly, without the parsing the Mastodon variant
     * does.
     */
    override fun createListEditActivityIntent(context: Context, listId: Long): Intent {
        return Intent(context, ListEditActivity::class.java).apply {
            // -1 creates a new list.
            putExtra("TARGET_LIST_ID", listId)
        }
    }

    override fun createMstListEditActivityIntent(context: Context, listId: String, accountIdWIN: AccountIdWIN): Intent {
        // listId arrives as a String: "110234" becomes 110234L, while "abc" or a number beyond the
        // Long range makes toLongOrNull return null, so -1L is put.
        return Intent(context, MstListEditActivity::class.java).apply {
            // The Mastodon editor reads the id as a Long (-1 creates a new list).
            putExtra("TARGET_LIST_ID", listId.toLongOrNull() ?: -1L)
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
            putExtra("TAB_INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        }
    }

    override fun createMkyListEditActivityIntent(context: Context, listId: String, accountIdWIN: AccountIdWIN): Intent {
        return Intent(context, MkyListEditActivity::class.java).apply {
            // Misskey list ids stay Strings, so the same TARGET_LIST_ID key holds a String here
            // but a Long for the Twitter and Mastodon editors.
            putExtra("TARGET_LIST_ID", listId)
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
            putExtra("TAB_INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        }
    }

    override fun createTweetComposeActivityIntent(context: Context?, accountId: AccountId): Intent {
        // Only the account id is put; this compose screen gets no instance name.
        return Intent(context, TweetComposeActivity::class.java).apply {
            putExtra("ACCOUNT_ID", accountId.rawValue)
        }
    }

    override fun createCustomEmojiPickerActivityIntent(
        context: Context,
        instanceName: InstanceName,
        serviceType: ServiceType,
    ): Intent {
        return Intent(context, CustomEmojiPickerActivity::class.java).apply {
            // Both wrapped values are unwrapped to rawValue before being put.
            putExtra("INSTANCE_NAME", instanceName.rawValue)
            putExtra("SERVICE_TYPE", serviceType.rawValue)
        }
    }

    override fun createRestartActivityIntent(context: Context): Intent {
        return RestartActivity.createIntent(context)
    }
}
