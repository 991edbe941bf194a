/*
 * Drives the FennoRia main screen under Robolectric to check the Twitter tabs and the tweet and
 * user menus against the TwitterServer that `server` holds. Each test does three things. First, it
 * seeds tweets, likes, retweets and lists through twitter4j instances from
 * TwitterInstanceProviderImpl. Then it starts the screen and selects a tab through fragmentOf.
 * Last, it polls with waitUntil until the tab's mStatusList, or the server's state, shows the
 * expected result. Menu tests follow a fixed order: tapRow opens the tweet menu, pickMenu or
 * pickSubMenu choose from the latest AlertDialog, and confirm answers it. Screens opened from a
 * menu are rebuilt from the intent the tab's activity started last.
 */
package com.fennoria.pf_tw

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.stubs.twitter.TwitterServer
import com.fennoria.core.AppCache
import kotlinx.coroutines.runBlocking
import org.junit.After
import twitter4j.v2
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The Twitter tabs the main screen shows (FennoRia, its pager and the TwTimelineFragment the
 * FragmentProvider makes) for alice of the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TwHomeTabTest {

    /**
     * Shared by setUp and tearDown; JUnit makes a new test instance, and so a new server, for each
     * test method.
     */
    private val server = TwitterServer()
    private fun account(id: Long, name: String) = twitterStandInAccount(id, name)

    /**
     * The ids are also used as raw user ids in assertions and calls below (1001 for alice, 1002
     * for bob), so changing them means changing those literals too.
     */
    private val alice by lazy { account(1001, "alice") }
    private val bob by lazy { account(1002, "bob") }
    private val carol by lazy { account(1003, "carol") }

    @Before
    fun setUp() {
        // alice is the signed-in account of every test; bob and carol act only through their own
        // twitter4j instances, except where carol is added to the AccountRepository.
        signInOnTwitterStandIn(server, alice)
        // commit() writes synchronously, so both flags are stored before any test starts the main
        // screen.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
            // tweets are acted on here, not through the official app
            .edit().putBoolean("UseAutoPager", false).putBoolean("UseOfficialAppForTweetOperation", false).commit()
    }

    @After
    fun tearDown() {
        signOutOfTwitterStandIn(server, alice)
    }

    /**
     * Returns the twitter4j Status, so callers can use its id for replies, likes and retweets.
     */
    private fun tweet(account: TPAccount, text: String) = TwitterInstanceProviderImpl().getTwitterInstance(account).updateStatus(text)

    /**
     * The cast throws if the tab of that type holds another fragment class; the lists tab goes
     * through fragmentOf directly for that reason.
     */
    private fun tab(activity: FennoRia, type: PaneType): TwTimelineFragment = fragmentOf(activity, type) as TwTimelineFragment

    private fun fragmentOf(activity: FennoRia, type: PaneType): androidx.fragment.app.Fragment {
        // Picks the first tab of the type; throws NoSuchElementException if the main screen has no
        // such tab.
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == type }
        // the pager makes a tab's fragment when it comes near the shown one
        activity.viewModel.setCurrentTab(position)
        // Runs the work the tab change posted, so the pager has made the fragment before it is
        // read.
        ShadowLooper.idleMainLooper()
        return activity.mFragmentPagerAdapter!!.getFragment(position)!!
    }

    /**
     * Rows that aren't StatusListData, such as pagers and labels, are dropped, and so are statuses
     * with no text; the order is that of the list, so the assertions give the newest tweet first.
     */
    private fun TwTimelineFragment.texts() =
        viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status?.text }

    /**
     * setup() takes the activity through create, start and resume, so the tabs exist when the test
     * reads them.
     */
    private fun startMainScreen() = Robolectric.buildActivity(FennoRia::class.java).setup().get()

    @Test
    fun mentionsTabShowsTheRepliesToAlice() {
        // Only the first tweet mentions alice; "just bob" must not appear on the mentions tab.
        tweet(bob, "@alice are you there?")
        tweet(bob, "just bob")
        val mentions = tab(startMainScreen(), PaneType.TW_REPLY)
        waitUntil { mentions.texts().isNotEmpty() }
        assertEquals(listOf("@alice are you there?"), mentions.texts())
    }

    @Test
    fun userTweetsTabShowsAlicesOwnTweets() {
        tweet(alice, "first from alice")
        tweet(bob, "bob again")
        tweet(alice, "second from alice")
        // Expects only alice's two tweets, newest first, with bob's tweet in between left out.
        val userTweets = tab(startMainScreen(), PaneType.TW_USER_TWEET)
        waitUntil { userTweets.texts().isNotEmpty() }
        assertEquals(listOf("second from alice", "first from alice"), userTweets.texts())
    }

    @Test
    fun likesTabShowsTheTweetsAliceLiked() {
        val liked = tweet(bob, "worth a like")
        tweet(bob, "not this one")
        // alice likes through her own instance; only "worth a like" is expected on her likes tab.
        TwitterInstanceProviderImpl().getTwitterInstance(alice).createFavorite(liked.id)
        val likes = tab(startMainScreen(), PaneType.TW_LIKE)
        waitUntil { likes.texts().isNotEmpty() }
        assertEquals(listOf("worth a like"), likes.texts())
    }

    @Test
    fun retweetsOfMeTabShowsAlicesTweetsThatOthersRetweeted() {
        val retweeted = tweet(alice, "retweet this")
        tweet(alice, "nobody retweets this")
        // bob retweets only the first of alice's two tweets.
        TwitterInstanceProviderImpl().getTwitterInstance(bob).retweetStatus(retweeted.id)
        val retweetsOfMe = tab(startMainScreen(), PaneType.TW_RT_OF_ME)
        waitUntil { retweetsOfMe.texts().isNotEmpty() }
        assertEquals(listOf("retweet this"), retweetsOfMe.texts())
    }

    /** Taps the row as a person would: the row view the tab's adapter binds at that position. */
    private fun tapRow(tab: TwTimelineFragment, position: Int) {
        // Scrolling first matters: findViewHolderForAdapterPosition gives null for a position that
        // has no bound view yet, and the !! below would throw.
        val recyclerView = tab.mRecyclerViewPresenter.mRecyclerView
        recyclerView.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        val row = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
        // The row's "virtual_row" id is looked up by name at run time, so the click goes to the
        // same view a person would tap.
        row.findViewById<View>(row.resources.getIdentifier("virtual_row", "id", row.context.packageName))!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun menuLabels(): List<String> {
        // Throws when no dialog or list is shown, which is why the waits below wrap calls in
        // runCatching.
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        return (0 until listView.adapter.count).map {
            // Each row view is built fresh through getView with no view to reuse, and its label is
            // read from text1.
            listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1)!!.text.toString()
        }
    }

    /** Picks the item of the menu shown last by its label. */
    private fun pickMenu(label: String) {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        val index = menuLabels().indexOf(label)
        // Clicks the label view of the row with that label, not the list item itself.
        listView.adapter.getView(index, null, listView).findViewById<TextView>(android.R.id.text1)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Answers yes to the confirmation shown last. */
    private fun confirm() {
        // The positive button of the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun homeWithBobsTweet(text: String): TwTimelineFragment {
        // Tweets only when bob has no tweet with that text yet, so tests that tweeted it
        // beforehand don't get a duplicate row.
        if (TwitterInstanceProviderImpl().getTwitterInstance(bob).userTimeline.none { it.text == text }) tweet(bob, text)
        val home = tab(startMainScreen(), PaneType.TW_HOME_TIMELINE)
        waitUntil { home.texts().isNotEmpty() }
        // Taps the first row showing the text, which opens the tweet menu the callers pick from.
        tapRow(home, home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.text == text })
        return home
    }

    @Test
    fun likeFromTheTweetMenu() {
        homeWithBobsTweet("like me")
        pickMenu("Like")
        confirm()
        // The like is done when alice's favorites list on the server is no longer empty.
        waitUntil { TwitterInstanceProviderImpl().getTwitterInstance(alice).getFavorites().isNotEmpty() }
    }

    @Test
    fun unlikeWithAChosenAccountUndoesThatAccountsLike() {
        val liked = tweet(bob, "liked by two")
        // alice and carol both like the tweet, so the unlike has to act on the account that is
        // chosen.
        aliceTwitter.createFavorite(liked.id)
        TwitterInstanceProviderImpl().getTwitterInstance(carol).createFavorite(liked.id)
        homeWithBobsTweet("liked by two")
        // carol is added after the main screen started and before the menu is used, so the account
        // choice can offer her.
        GlobalContext.get().get<AccountRepository>().addNewAccount(carol)
        try {
            pickMenu("Unlike")
            // After the neutral button, the test waits for a menu listing "@carol"; runCatching
            // covers the time when no list dialog is shown yet.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
            waitUntil { runCatching { "@carol" in menuLabels() }.getOrDefault(false) }
            pickMenu("@carol")
            waitUntil { TwitterInstanceProviderImpl().getTwitterInstance(carol).getFavorites().isEmpty() }
        } finally {
            // Removes carol even when the test fails, so the repository keeps only alice.
            GlobalContext.get().get<AccountRepository>().deleteAccount(carol.accountIdWIN)
        }
    }

    @Test
    fun retweetFromTheTweetMenu() {
        homeWithBobsTweet("spread the word")
        pickMenu("Retweet")
        confirm()
        // A retweet by alice appears in her own user timeline with isRetweet set.
        waitUntil { TwitterInstanceProviderImpl().getTwitterInstance(alice).userTimeline.any { it.isRetweet } }
    }

    @Test
    fun bookmarkFromTheTweetMenu() {
        homeWithBobsTweet("read later")
        pickMenu("Add bookmark")
        // through alice's OAuth 2.0 token, as the app sends it
        val oauth2 = TwitterInstanceProviderImpl().createOAuth2Instance(alice).v2
        waitUntil { oauth2.getBookmarks(1001).tweets.map { it.text } == listOf("read later") }
    }

    /** Opens the sub menu of the item of the menu shown last (its right icon). */
    private fun pickSubMenu(label: String) {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        val index = menuLabels().indexOf(label)
        // The icon1 view of a row opens its sub menu, while text1 picks the item itself.
        listView.adapter.getView(index, null, listView).findViewById<View>(android.R.id.icon1)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds a new instance on each read.
     */
    private val aliceTwitter get() = TwitterInstanceProviderImpl().getTwitterInstance(alice)

    @Test
    fun unfollowFromTheUserMenuOfATweet() {
        // the follow ids the menu tells follow from unfollow by (the app loads them on a forced reload)
        runBlocking { AppCache.getTwFollowFollowerIdsRepository(alice.accountId).loadAsync(true) }
        homeWithBobsTweet("follow me?")
        pickSubMenu("@bob")
        pickMenu("Unfollow")
        confirm()
        // Source 1001 (alice), target 1002 (bob).
        waitUntil { !aliceTwitter.showFriendship(1001, 1002).isSourceFollowingTarget }
    }

    @Test
    fun removeFromAListFromTheUserMenuOfATweet() {
        val list = aliceTwitter.createUserList("Climbers", true, "")
        // bob is the only member, so the menu's label for the list carries "(1)" and memberCount
        // drops to 0 once he is removed.
        aliceTwitter.createUserListMember(list.id, 1002)
        val home = homeWithBobsTweet("climbing today")
        pickSubMenu("@bob")
        pickMenu(home.getString(R.string.menu_add_list))
        // the lists and bob's memberships load first; a list holding him asks to remove him
        waitUntil { runCatching { "Climbers (1)" in menuLabels() }.getOrDefault(false) }
        pickMenu("Climbers (1)")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Remove @bob from the list Climbers?", org.robolectric.Shadows.shadowOf(dialog).message.toString())
        confirm()
        waitUntil { aliceTwitter.showUserList(list.id).memberCount == 0 }
    }

    @Test
    fun blockFromTheUserMenuOfATweet() {
        homeWithBobsTweet("annoying")
        pickSubMenu("@bob")
        pickMenu("Block user")
        confirm()
        // bob (1002) must be the only account alice blocks.
        waitUntil { aliceTwitter.blocksIDs.iDs.toList() == listOf(1002L) }
    }

    @Test
    fun muteFromTheUserMenuOfATweetHidesTheUser() {
        homeWithBobsTweet("noise")
        pickSubMenu("@bob")
        pickMenu("Mute user")
        confirm()
        // Checked right after confirm, with no wait; MuteConfig is asked for a User rule for
        // "@bob".
        assertEquals(true, com.fennoria.domain.MuteConfig.any(com.fennoria.domain.MuteType.User, "@bob"))
    }

    @Test
    fun reportAsSpamFromTheTweetMenu() {
        homeWithBobsTweet("buy now!!!")
        pickMenu("Report as spam")
        confirm()
        // the report blocks the user too
        waitUntil { aliceTwitter.blocksIDs.iDs.toList() == listOf(1002L) }
    }

    /** The screen the last tap started (the main screen with the deck the intent names). */
    private fun startedScreen(tab: TwTimelineFragment): FennoRia =
        Robolectric.buildActivity(FennoRia::class.java, org.robolectric.Shadows.shadowOf(tab.requireActivity()).nextStartedActivity)
            .setup().get()

    @Test
    fun conversationOfAReplyFromTheTweetMenu() {
        val question = tweet(alice, "lunch?")
        TwitterInstanceProviderImpl().getTwitterInstance(bob)
            .updateStatus(twitter4j.StatusUpdate("@alice yes").inReplyToStatusId(question.id))
        tweet(bob, "unrelated")
        val home = homeWithBobsTweet("@alice yes")
        pickMenu("Show conversation")
        val conversation = tab(startedScreen(home), PaneType.TW_CONVERSATION)
        // Waits for both tweets; the conversation lists the question before the reply.
        waitUntil { conversation.texts().size >= 2 }
        assertEquals(listOf("lunch?", "@alice yes"), conversation.texts())
    }

    private fun searchScreenOfTheHashtag(): TwTimelineFragment {
        // The two tagged tweets are by different users, and the untagged one must not match.
        tweet(carol, "#kotlin rocks")
        tweet(bob, "no tags here")
        val home = homeWithBobsTweet("#kotlin is fun")
        // The hashtag appears as a menu item of its own, labelled with the tag.
        pickMenu("#kotlin")
        return tab(startedScreen(home), PaneType.TW_SEARCH)
    }

    @Test
    fun searchFromAHashtagOfATweet() {
        val search = searchScreenOfTheHashtag()
        waitUntil { search.texts().isNotEmpty() }
        // bob's tweet is newer than carol's, so it comes first.
        assertEquals(listOf("#kotlin is fun", "#kotlin rocks"), search.texts())
    }

    @Test
    fun theSearchIsSavedAndDeletedFromTheSearchScreen() {
        val search = searchScreenOfTheHashtag()
        waitUntil { search.texts().isNotEmpty() }
        // The first click saves the search; the check on the server expects "#kotlin" to be the
        // only saved query.
        search.binding.searchSaveDeleteButton.performClick()
        waitUntil { aliceTwitter.savedSearches.map { it.query } == listOf("#kotlin") }
        // the saved search is selected now: the same button deletes it
        waitUntil { (search as com.fennoria.pf_tw.search.TwSearchTimelineFragment).searchFragmentDelegate.mLastSelectedSavedSearchId != null }
        search.binding.searchSaveDeleteButton.performClick()
        waitUntil { aliceTwitter.savedSearches.isEmpty() }
    }

    @Test
    fun userSearchListsTheMatchingUsers() {
        val home = tab(startMainScreen(), PaneType.TW_HOME_TIMELINE)
        // "bo" matches only bob's screen name among the three accounts.
        com.fennoria.core.presenter.LaunchTwMainActivityPresenter(home.fennoRiaActivity!!).showSearchUser("bo")
        val users = tab(startedScreen(home), PaneType.TW_SEARCH_USER)
        waitUntil { users.viewModel.mStatusList.any { it is com.fennoria.core_tw.listdata.UserListData } }
        assertEquals(listOf("bob"), users.viewModel.mStatusList.mapNotNull { (it as? com.fennoria.core_tw.listdata.UserListData)?.user?.screenName })
    }

    @Test
    fun listsTabShowsAlicesListsAndAListOpensItsTimeline() {
        val twitter = aliceTwitter
        val list = twitter.createUserList("friends", true, "")
        twitter.createUserListMember(list.id, 1002)
        tweet(bob, "from a list member")
        tweet(carol, "not in the list")
        // Cast directly, since TwListsFragment is not a TwTimelineFragment.
        val lists = fragmentOf(startMainScreen(), PaneType.TW_LISTS) as com.fennoria.pf_tw.lists.TwListsFragment
        // the lists load on a reload (pull to refresh, the reload button)
        lists.doReload()
        waitUntil { lists.viewModel.uiState.value.items.isNotEmpty() }
        assertEquals(listOf("friends"), lists.viewModel.uiState.value.items.map { it.name })

        // the list's row opens its timeline through the presenter the screen's tap calls
        val userList = lists.viewModel.uiState.value.items[0]
        // Passes the tab's account, so the list timeline is loaded for alice.
        com.fennoria.core.presenter.LaunchTwMainActivityPresenter(lists.fennoRiaActivity!!, lists.tabAccountId)
            .showUserList(userList.id, userList.name, userList.user.screenName)
        val listTimeline = tab(
            Robolectric.buildActivity(FennoRia::class.java, org.robolectric.Shadows.shadowOf(lists.requireActivity()).nextStartedActivity).setup().get(),
            PaneType.TW_LIST
        )
        waitUntil { listTimeline.texts().isNotEmpty() }
        // Only the member's tweet is expected; carol's tweet is outside the list.
        assertEquals(listOf("from a list member"), listTimeline.texts())
    }

    @Test
    fun translateOffersTheTranslateAppWhenCloudTranslationIsNotSubscribed() {
        homeWithBobsTweet("bonjour tout le monde")
        pickMenu("Translate")
        // the edition is not subscribed: no cloud translation (nor its trial), the translate app is offered
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The title is compared with the string resource rather than a literal.
        assertEquals(
            dialog.context.getString(com.fennoria.public_resource.R.string.translate_app_guide_dialog_title),
            org.robolectric.Shadows.shadowOf(dialog).title.toString()
        )
    }

    @Test
    fun withAWebSessionSignInTheMentionsTabRefreshesToTheNotShownLabelButTheHomeTabLoads() {
        // alice signed in with the web session's cookie instead (the stand-in's auth_token cookie)
        val cookieAlice = alice.copy(token = "", tokenSecret = "", twitterCookie = "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001")
        // Updated before the main screen starts, so its tabs read the cookie account.
        GlobalContext.get().get<AccountRepository>().updateAccount(cookieAlice)
        tweet(bob, "@alice ping")
        val activity = startMainScreen()
        val home = tab(activity, PaneType.TW_HOME_TIMELINE)
        waitUntil { home.texts().isNotEmpty() }
        assertEquals(listOf("@alice ping"), home.texts())

        val mentions = tab(activity, PaneType.TW_REPLY)
        // Refreshes directly instead of through a swipe; after idling, the list must hold only the
        // label row, since the cast throws on any other row type.
        mentions.onRefresh()
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf("このエディションでは表示できません"),
            mentions.viewModel.mStatusList.map { (it as com.fennoria.db_api.listdata.SimpleLabelListData).label }
        )
    }

    @Test
    fun retweetedUsersOfATweetFromTheTweetMenu() {
        val popular = tweet(bob, "retweet this")
        // Only carol retweets, so she is the only expected user on that screen.
        TwitterInstanceProviderImpl().getTwitterInstance(carol).retweetStatus(popular.id)
        val home = homeWithBobsTweet("retweet this")
        pickMenu("Retweets of this tweet")
        val retweeters = tab(startedScreen(home), PaneType.TW_RT_USERS)
        waitUntil { retweeters.viewModel.mStatusList.any { it is com.fennoria.core_tw.listdata.RetweetUserListData } }
        assertEquals(
            listOf("carol"),
            retweeters.viewModel.mStatusList.mapNotNull { (it as? com.fennoria.core_tw.listdata.RetweetUserListData)?.user?.screenName }
        )
    }

    @Test
    fun homeTabShowsTheTweetsOfTheFollowedUsers() {
        tweet(bob, "hello from bob")
        tweet(alice, "alice here")
        val home = tab(startMainScreen(), PaneType.TW_HOME_TIMELINE)
        waitUntil { home.texts().isNotEmpty() }
        // alice's own tweet is newer than bob's, so it comes first on her home timeline.
        assertEquals(listOf("alice here", "hello from bob"), home.texts())
    }

    /**
     * Types the text into the compose screen the intent opens and sends it: gives the texts the
     * preview (on by default) shows, then answers yes to it and to the ad notice, and waits until
     * the post worker has sent it.
     */
    private fun postThroughThePreview(intent: android.content.Intent, text: String): List<String> {
        // The intent is the one the main screen started, so the compose screen opens as a reply, a
        // quote or a new tweet.
        val compose = Robolectric.buildActivity(com.fennoria.publish_tw.TweetComposeActivity::class.java, intent).setup().get()
        compose.findViewById<android.widget.EditText>(com.fennoria.R.id.body_edit)!!.append(text)
        compose.findViewById<View>(com.fennoria.R.id.submit_button_top)!!.performClick()
        // The preview is found by its list view, which the ad notice shown afterwards doesn't
        // have.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<View>(com.fennoria.R.id.list) != null }
        val preview = ShadowAlertDialog.getLatestAlertDialog()
        val list = preview.findViewById<View>(com.fennoria.R.id.list)!!
        // The texts are read before the preview is answered.
        val shown = textsIn(list)
        confirm()
        // the notice of the after-post ad that the free edition shows
        confirm()
        val work = androidx.work.WorkManager.getInstance(compose)
        // Polls the unique work by name; an empty list of work infos also passes, because all is
        // true on an empty list.
        waitUntil { work.getWorkInfosForUniqueWork("tweet_post_worker").get().all { it.state == androidx.work.WorkInfo.State.SUCCEEDED } }
        return shown
    }

    // the texts of the text views laid out wider than 0 (a 0-pixel-wide one shows nothing)
    private fun textsIn(view: View): List<String> = when (view) {
        is TextView -> if (view.width > 0) listOf(view.text.toString()) else emptyList()
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aReplyAQuoteAndTweetsGoThroughThePreview() {
        // Clears the WorkManager instance set through setDelegate before initialize sets up one
        // with single-thread executors, so the post worker runs off the test thread.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        androidx.work.WorkManager.initialize(
            ApplicationProvider.getApplicationContext(),
            androidx.work.Configuration.Builder().setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor())
                .setTaskExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build()
        )
        // The finally block clears the instance again, so later tests don't get this WorkManager.
        try {
            val home = homeWithBobsTweet("reply or quote me")
            val main = org.robolectric.Shadows.shadowOf(home.requireActivity())
            val bobsTweet = TwitterInstanceProviderImpl().getTwitterInstance(bob).userTimeline.first { it.text == "reply or quote me" }
            pickMenu(home.getString(com.fennoria.R.string.menu_reply))
            // The server stores this reply as "@bob a reply" (checked below), since the compose
            // screen puts the mention in front.
            assertEquals(true, postThroughThePreview(main.nextStartedActivity, "a reply").any { it.contains("a reply") })
            // the tab drops a tap within a second of the one before (ChatteringChecker, on the clock)
            Thread.sleep(1000)
            // Taps the row again, because posting the reply closed its menu.
            tapRow(home, home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.text == "reply or quote me" })
            pickSubMenu(home.getString(com.fennoria.R.string.menu_quote_tweet))
            // Quoting goes through the quote sub menu, then its tweet-with-comment item.
            pickMenu(home.getString(com.fennoria.R.string.menu_tweet_with_comment))
            assertEquals(true, postThroughThePreview(main.nextStartedActivity, "a quote").any { it.contains("a quote") })
            for (text in listOf("first typed tweet", "second typed tweet")) {
                // Opens an empty compose screen; with no reply or quote, the tweets must come out
                // as plain tweets.
                com.fennoria.main.presenter.CreateNewTweetPresenter(home.fennoRiaActivity!!).createNewTweet(null)
                val shown = postThroughThePreview(main.nextStartedActivity, text)
                assertEquals(true, shown.any { it.contains(text) })
                // the tweet being written is dated now
                assertEquals(shown.toString(), true, shown.any { it.endsWith(home.getString(com.fennoria.R.string.view_date_minute_ago, 0L)) })
            }

            // Keyed by text; getValue below throws if a post never reached the server.
            val tweets = aliceTwitter.userTimeline.associateBy { it.text }
            // The reply points at bob's tweet, and the quote quotes it.
            assertEquals(bobsTweet.id, tweets.getValue("@bob a reply").inReplyToStatusId)
            assertEquals(bobsTweet.id, tweets.getValue("a quote").quotedStatusId)
            assertEquals(true, tweets.keys.containsAll(listOf("first typed tweet", "second typed tweet")))
        } finally {
            androidx.work.impl.WorkManagerImpl.setDelegate(null)
        }
    }
}
