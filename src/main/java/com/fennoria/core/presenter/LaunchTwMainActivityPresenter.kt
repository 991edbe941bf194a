/*
 * Opens screens of the main activity for one Twitter tab account. Each method builds an intent for
 * a pane type or deck type through the injected ActivityProvider and then launches it. The target
 * goes in as extras such as TARGET_DATA, or in a PaneInfoImpl whose param fields carry ids, names
 * and search text. User and Status objects are first put into the static DBCache maps, so that
 * only a key has to travel in the intent. Every launch goes through timelineLauncher except
 * showReply, which uses replyActivityLauncher; screen names shaped like search links go to the
 * search tab instead.
 */
package com.fennoria.core.presenter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorBoxId
import com.fennoria.domain.DeckType
import com.fennoria.core.createMainActivityIntentByPaneType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User
import twitter4j.Status

class LaunchTwMainActivityPresenter(
    private val context: Context,
    private val tabAccountId: AccountId,
    private val logger: MyLogger,
    private val timelineLauncher: ActivityResultLauncher<Intent>,
    private val replyActivityLauncher: ActivityResultLauncher<Intent>,
) : KoinComponent {
    /**
     * Both providers come from Koin through the lazy inject() delegate, so they are resolved on
     * first use rather than at construction.
     */
    private val activityProvider: ActivityProvider by inject()
    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    /**
     * The tab account is read once, here, from the view model's current tab or its default; a
     * later tab switch does not change this presenter.
     */
    constructor(tp: FennoRiaInterface) : this(
        tp,
        tp.viewModel.currentTabAccountIdOrDefault
    )

    /**
     * tp is passed as the Context, and showUserTimeline(Boolean, ScreenName?) casts it back to
     * FennoRiaInterface. A plain Context given to the primary constructor makes that cast throw.
     */
    constructor(tp: FennoRiaInterface, tabAccountId: AccountId) : this(
        tp,
        tabAccountId,
        tp.logger,
        tp.timelineLauncher,
        tp.replyActivityLauncher
    )

    /**
     * The user is cached only when the holder has one, but the timeline opens by screen name in
     * both cases, with the profile not shown first.
     */
    fun showUserTimeline(snu: ScreenNameTwUser) {
        val tempUser = snu.user
        if (tempUser != null) {
            DBCache.sUserCacheByScreenName.put(ScreenName(tempUser.screenName), tempUser)
        }
        showUserTimelineIn(snu.screenName, false)
    }

    /**
     * A null user opens nothing at all, unlike the ScreenNameTwUser overload, which always
     * launches.
     */
    fun showUserTimeline(user: User?, firstShowProfile: Boolean) {
        if (user != null) {
            val screenName = ScreenName(user.screenName)
            DBCache.sUserCacheByScreenName.put(screenName, user)
            showUserTimelineIn(screenName, firstShowProfile)
        }
    }

    /**
     * A screen name such as "search?q=kotlin%20android" is a search link: the captured
     * "kotlin%20android" is URL-decoded to "kotlin android" and handed to the search tab, and no
     * user timeline opens. The Boolean is passed on as the SHOW_PROFILE flag.
     */
    fun showUserTimeline(firstShowSearch: Boolean, screenName: ScreenName?) {
        val query = StringUtil.extractMatchString("^search\\?q=(.+)$", screenName?.rawValue, null)
        if (query != null) {
            val queryDecode = StringUtil.urlDecode(query)
            logger.dd("query[$queryDecode][$query]")
            mainUseCaseProvider.moveTabPresenter(context as FennoRiaInterface).moveToSearchTabOrStartActivity(queryDecode)
            return
        }
        showUserTimelineIn(screenName, firstShowSearch)
    }

    /**
     * The color box id travels as its raw value in the pane param, alongside the optional display
     * name.
     */
    fun showColorLabelUsers(boxId: ColorBoxId, colorName: String?) {
        val paneInfo = PaneInfoImpl(PaneType.TW_COLOR_LABEL_MEMBER)
        paneInfo.param.colorId = boxId.rawValue
        paneInfo.param.colorName = colorName
        val activityIntent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountId.withTwitterInstance, paneInfo)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * A null currentScreenName leaves the pane's screen name null, while the list id is always
     * set.
     */
    fun showListMember(listId: Long, currentScreenName: String?) {
        val paneInfo = PaneInfoImpl(PaneType.TW_LIST_MEMBER)
        paneInfo.param.listIdAsLong = listId
        paneInfo.param.screenName = currentScreenName?.let { ScreenName(it) }
        val activityIntent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountId.withTwitterInstance, paneInfo)
        timelineLauncher.launch(activityIntent)
    }

    fun showListSubscribers(listId: Long, screenName: String) {
        val paneInfo = PaneInfoImpl(PaneType.TW_LIST_SUBSCRIBERS)
        paneInfo.param.screenName = ScreenName(screenName)
        paneInfo.param.listIdAsLong = listId
        val activityIntent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountId.withTwitterInstance, paneInfo)
        timelineLauncher.launch(activityIntent)
    }

    fun showLists() {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_MYLISTS, tabAccountId)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * An empty or null searchTarget adds no TARGET_DATA extra. A non-null searchTitle is always
     * stored under BROWSE_URL, even when it is empty.
     */
    fun showSearch(searchTarget: String?, searchTitle: String?) {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_SEARCH, tabAccountId)
        if (searchTarget != null && searchTarget.isNotEmpty()) {
            activityIntent.putExtra("TARGET_DATA", searchTarget)
        }
        if (searchTitle != null) {
            activityIntent.putExtra("BROWSE_URL", searchTitle)
        }
        timelineLauncher.launch(activityIntent)
    }

    fun showSearchUser(initialSearchText: String?) {
        // The initial search text may be null and is copied into the pane param unchanged.
        val paneInfo = PaneInfoImpl(PaneType.TW_SEARCH_USER) // ユーザー検索ペイン
        paneInfo.param.initialSearchText = initialSearchText
        val activityIntent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountId.withTwitterInstance, paneInfo)
        timelineLauncher.launch(activityIntent)
    }

    fun showBlocks() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountId.withTwitterInstance, PaneType.TW_BLOCKS)
        timelineLauncher.launch(intent)
    }

    /**
     * The id is logged, the status is cached, and then only the id goes into the intent.
     */
    fun showConversation(status: Status) {
        logger.dd("[${status.id}]")

        // キャッシュに保持しておき、遷移先ではIDで取り出す
        DBCache.sStatusCache.put(status.id, status)
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_CONVERSATION, tabAccountId)
        // The id is sent as a decimal string, the same String form TARGET_DATA has for the other
        // decks.
        activityIntent.putExtra("TARGET_DATA", status.id.toString())
        timelineLauncher.launch(activityIntent)
    }

    /**
     * Unlike showConversation, nothing is cached here, so only the id reaches the detail deck.
     */
    fun showStatus(statusId: Long) {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_TWEET_DETAIL, tabAccountId)
        activityIntent.putExtra("TARGET_DATA", statusId.toString())
        timelineLauncher.launch(activityIntent)
    }

    fun showReply() {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_REPLY, tabAccountId)
        // Replies go through the reply launcher, as for the other services.
        replyActivityLauncher.launch(activityIntent)
    }

    fun showTrends() {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_TREND, tabAccountId)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * Only the screen name is used; the user object in snu is not cached for this pane.
     */
    fun showUserFavorites(snu: ScreenNameTwUser) {
        val paneInfo = PaneInfoImpl(PaneType.TW_LIKE)
        paneInfo.param.screenName = snu.screenName
        val activityIntent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountId.withTwitterInstance, paneInfo)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * The pane gets only the list id and a possibly null list name; the screenName argument is not
     * put into it.
     */
    fun showUserList(listId: Long, listName: String?, screenName: String) {
        val paneInfo = PaneInfoImpl(PaneType.TW_LIST)
        paneInfo.param.listName = listName
        paneInfo.param.listIdAsLong = listId
        val activityIntent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountId.withTwitterInstance, paneInfo)
        timelineLauncher.launch(activityIntent)
    }

    fun showUserLists(snu: ScreenNameTwUser) {
        // ユーザーのリストを開く
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_LISTS, tabAccountId)
        activityIntent.putExtra("TARGET_DATA", snu.screenName.rawValue)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * Caches the user under the given screen name when present. It then opens the user timeline
     * deck with SHOW_MEDIA_TAB set.
     */
    fun showUserMediaOnlyTimeline(tempUser: User?, screenName: ScreenName) {
        MyLog.dd("create media only user timeline intent for [$screenName]")
        if (tempUser != null) {
            DBCache.sUserCacheByScreenName.put(screenName, tempUser)
        }
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_USERTIMELINE, tabAccountId)
        activityIntent.putExtra("SHOW_MEDIA_TAB", true)
        activityIntent.putExtra("TARGET_DATA", screenName.rawValue)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * Quoted tweets of the user are found by screen name only, and snu.user is not cached.
     */
    fun showUserQuotedTweets(snu: ScreenNameTwUser) {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_QUOTED_TWEETS_OF_USER, tabAccountId)
        activityIntent.putExtra("TARGET_DATA", snu.screenName.rawValue)
        timelineLauncher.launch(activityIntent)
    }

    /**
     * Common end point of the user timeline overloads. A null screen name puts a null TARGET_DATA.
     * searchTargetStatusId is a nullable Long, so with the default the extra holds null rather
     * than a number.
     */
    fun showUserTimelineIn(screenName: ScreenName?, firstShowProfile: Boolean, searchTargetStatusId: Long? = null) {
        val activityIntent = activityProvider.createMainActivityIntentForTwitter(context, DeckType.TW_USERTIMELINE, tabAccountId)
        activityIntent.putExtra("SHOW_PROFILE", firstShowProfile)
        activityIntent.putExtra("TARGET_DATA", screenName?.rawValue)
        activityIntent.putExtra("SEARCH_TARGET_STATUS_ID_LONG", searchTargetStatusId)
        timelineLauncher.launch(activityIntent)
    }
}
