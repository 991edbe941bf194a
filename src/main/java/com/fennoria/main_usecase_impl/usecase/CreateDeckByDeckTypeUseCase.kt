/*
 * Rebuilds the main screen's deck of panes in place from the intent data, then adjusts it for the
 * detected edition. `create` clears the view model's deck and branches on the deck type. A branch
 * either loads the stored or default home deck, builds a fixed set of `PaneInfoImpl` panes from
 * the intent's target fields, restores one pane from JSON, or merges matching tabs from every
 * account through `createFilteredHome`. Edition rules then filter the panes and may insert a home
 * pane at the front. When a HOME deck's size changed during that edition step, the deck is saved
 * for the main account.
 */
package com.fennoria.main_usecase_impl.usecase

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import android.content.Context

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.getTabId
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.TPIntentData
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TabId
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.orMainAccountIdWIN

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

/**
 * Dependencies other than `context` and `logger` come from Koin on first access; `context`
 * supplies string resources and is passed to pane migration.
 */
class CreateDeckByDeckTypeUseCase(private val context: Context, private val logger: MyLogger) : KoinComponent {
    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()
    /**
     * Resolved with this instance's `logger` as an injection parameter; it is used only to turn
     * panes into tab IDs.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val editionDetector: EditionDetector by inject()
    /**
     * Read from the main account on first use and then cached by `lazy`, so later calls on this
     * instance keep that first service type even if the main account changes.
     */
    private val serviceType: ServiceType by lazy { accountProvider.mainAccountServiceType }

    /**
     * Appends to `deck` each pane of one account's stored-or-default deck whose tab ID is in
     * `tabIds` and not already present, in that deck's order; tab IDs are always resolved against
     * `mainAccountWIN`. For example, with `tabIds` {1,2,3}, a deck already holding tab 2 and a
     * default deck of tabs 1,2,4, only the pane for tab 1 is added.
     */
    private fun addPaneInfoContainsInTabIdSet(
        mainAccountWIN: AccountIdWIN,
        accountIdWIN: AccountIdWIN,
        tabIds: Set<TabId>,
        deck: Deck
    ) {
        // A new factory loads the deck again on every call, so each account in
        // `createFilteredHome` gets its own stored or default deck.
        val defaultDeck = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, serviceType)

        logger.dd {
            val defaultDeckSize = defaultDeck.size
            val tabIdCount = tabIds.size
            val deckSize = deck.size
            "[$accountIdWIN]: defaultDeck[$defaultDeckSize], tabIds[$tabIdCount], deck[$deckSize]"
        }
        // deck に追加済みのタブIDを集める
        val deckTabIds = HashSet<TabId>()
        // Tab IDs already in the deck are collected first, so panes added by earlier accounts
        // block duplicates from later ones.
        for (paneInfo in deck.value) {
            // A pane whose tab ID cannot be resolved is logged and left out of the set, so it
            // never blocks a pane from being added.
            val tabId = paneInfo.getTabId(mainAccountWIN, tabDataStore)
            if (tabId != null) {
                deckTabIds.add(tabId)
            } else {
                logger.dd { " [$accountIdWIN]: tabId is null. PaneInfo=${paneInfo.toString(context)}" }
            }
        }

        logger.dd {
            val tabIdsText = tabIds.joinToString(transform = { it.value.toString() })
            val deckText = deckTabIds.joinToString(transform = { it.value.toString() })
            " [$accountIdWIN]: tabIds[$tabIdsText], 追加済(deck)[$deckText]"
        }

        // 対象のタブIDを持つタブを追加する
        for (paneInfo in defaultDeck.value) {
            // Panes from the source deck whose tab ID resolves to null are skipped without
            // logging.
            val tabId =
                paneInfo.getTabId(mainAccountWIN, tabDataStore)
            if (tabId != null) {
                if (tabIds.contains(tabId)) {
                    // 未適用なら追加
                    if (!deckTabIds.contains(tabId)) {
                        deck.add(paneInfo)
                        // Recording the ID right away stops a second pane with the same tab ID in
                        // this source deck from being appended too.
                        deckTabIds.add(tabId)
                    }
                }
            }
        }
    }

    /**
     * Fills `deck` with the panes for the intent's target tab IDs taken from every account's deck;
     * it throws `IllegalStateException` when `targetTabIds` is null.
     */
    private fun createFilteredHome(data: TPIntentData, deck: Deck) {
        // ホームに相当するタブを集めて表示する
        val tabIdsList = data.targetTabIds ?: throw IllegalStateException("invalid targetTabIds data (null)")
        // The set gives fast membership tests, but the size check below still uses the list, so
        // duplicate IDs count more than once there.
        val tabIds = tabIdsList.toSet()

        // Tab IDs are resolved against the intent's account, or against the main account when the
        // intent has none.
        val mainAccountWIN = data.accountIdWINFromIntent.orMainAccountIdWIN()

        // Merging runs only when fewer panes exist than requested IDs; an empty ID list never
        // passes, because a size is never negative, and then leaves the deck empty.
        if (tabIdsList.size > deck.size) {
            // Accounts are visited in repository order, so for a shared tab ID the pane from the
            // earliest account wins.
            accountRepository.accounts.forEach {
                val accountIdWIN = it.accountIdWIN
                addPaneInfoContainsInTabIdSet(mainAccountWIN, accountIdWIN, tabIds, deck)
            }
        }

        // Both counts are logged so a shortfall (tab IDs that no account's deck contains) shows up
        // in debug output.
        logger.dd { "合計タブ数: tabIds[${tabIdsList.size}] -> deck[${deck.size}]" }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
    fun create(viewModel: MainActivityViewModelImpl) {
        val data = viewModel.intentData
        val deck = viewModel.deck
        val detectedEditionType = editionDetector.getEditionType()

        // Every branch below starts from an empty list, so the panes present afterwards are
        // exactly the ones that branch added.
        deck.value.clear()

        // Branches without a HOME case add panes directly and never touch stored decks; only HOME
        // and FILTERED_HOME read saved data.
        when (data.deckType) {
            DeckType.HOME -> {
                // Migration runs before the load below, so the deck that is read reflects migrated
                // pane data.
                MigratePaneInfoUseCase(logger).migrate(context)
                val mainAccountIdWIN = accountProvider.mainAccountIdWIN
                // The loaded or default deck for the main account is copied into the view model's
                // deck rather than replacing it.
                DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, serviceType).copyTo(deck)
            }
            // Four panes for one user: profile, tweets with replies, media tweets with retweets
            // disabled, and a search for posts addressed to the user. `targetData` serves as the
            // screen name and becomes null when absent.
            DeckType.TW_USERTIMELINE -> {
                val userPaneInfo = PaneInfoImpl(PaneType.TW_PROFILE)
                userPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(userPaneInfo)

                val userTweetsPaneInfo = PaneInfoImpl(PaneType.TW_USER_TWEET)
                userTweetsPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                // -1 marks "no status to locate", so the parameter is set only when the intent
                // carries a real status ID.
                if (data.searchTargetStatusIdLong != -1L) {
                    userTweetsPaneInfo.param.searchTargetStatusIdLong = data.searchTargetStatusIdLong
                }
                userTweetsPaneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsWithReplies
                deck.add(userTweetsPaneInfo)

                val mediaEtcTweetsPaneInfo = PaneInfoImpl(PaneType.TW_USER_TWEET)
                mediaEtcTweetsPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                mediaEtcTweetsPaneInfo.param.userTweetMode = PaneParam.UserTweetMode.Media
                mediaEtcTweetsPaneInfo.param.retweetDisabled = true
                deck.add(mediaEtcTweetsPaneInfo)

                val searchTweetsPaneInfo = PaneInfoImpl(PaneType.TW_SEARCH)
                // For example, `targetData` "alice" gives the search query "to:alice".
                searchTweetsPaneInfo.param.searchName = "to:${data.targetData}"
                deck.add(searchTweetsPaneInfo)
            }
            // Mastodon user deck: profile, user toots with replies, pinned toots, then media
            // toots. Every pane carries both the numeric user ID as a string and the
            // screen-name-with-instance value.
            DeckType.MST_USERTIMELINE -> {
                val userPaneInfo = PaneInfoImpl(PaneType.MST_PROFILE)
                userPaneInfo.param.userId = data.targetUserId.toString()
                userPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(userPaneInfo)

                val userTimelinePaneInfo = PaneInfoImpl(PaneType.MST_USER_TOOTS)
                userTimelinePaneInfo.param.userId = data.targetUserId.toString()
                userTimelinePaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                // A status ID is passed only to the main timeline pane, so only that pane can jump
                // to a given post.
                if (data.searchTargetStatusIdString != null) {
                    userTimelinePaneInfo.param.searchTargetStatusIdString = data.searchTargetStatusIdString
                }
                userTimelinePaneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsWithReplies
                // Only this timeline pane is flagged as living on a user-toots deck; the media
                // pane of the same type is not.
                userTimelinePaneInfo.param.userOnUserTootsDeck = true
                deck.add(userTimelinePaneInfo)

                val pinnedPaneInfo = PaneInfoImpl(PaneType.MST_USER_PINNED_TOOTS)
                pinnedPaneInfo.param.userId = data.targetUserId.toString()
                pinnedPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(pinnedPaneInfo)

                val mediaPaneInfo = PaneInfoImpl(PaneType.MST_USER_TOOTS)
                mediaPaneInfo.param.userId = data.targetUserId.toString()
                mediaPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                mediaPaneInfo.param.userTweetMode = PaneParam.UserTweetMode.Media
                deck.add(mediaPaneInfo)
            }
            // Misskey user deck, built with the same four-pane layout and flags as the Mastodon
            // branch but using note pane types.
            DeckType.MKY_USERTIMELINE -> {
                val userPaneInfo = PaneInfoImpl(PaneType.MKY_PROFILE)
                userPaneInfo.param.userId = data.targetUserId.toString()
                userPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(userPaneInfo)

                val userTimelinePaneInfo = PaneInfoImpl(PaneType.MKY_USER_NOTES)
                userTimelinePaneInfo.param.userId = data.targetUserId.toString()
                userTimelinePaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                if (data.searchTargetStatusIdString != null) {
                    userTimelinePaneInfo.param.searchTargetStatusIdString = data.searchTargetStatusIdString
                }
                userTimelinePaneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsWithReplies
                userTimelinePaneInfo.param.userOnUserTootsDeck = true
                deck.add(userTimelinePaneInfo)

                val pinnedPaneInfo = PaneInfoImpl(PaneType.MKY_USER_PINNED_NOTES)
                pinnedPaneInfo.param.userId = data.targetUserId.toString()
                pinnedPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(pinnedPaneInfo)

                val mediaPaneInfo = PaneInfoImpl(PaneType.MKY_USER_NOTES)
                mediaPaneInfo.param.userId = data.targetUserId.toString()
                mediaPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                mediaPaneInfo.param.userTweetMode = PaneParam.UserTweetMode.Media
                deck.add(mediaPaneInfo)
            }
            // Bluesky user deck with three panes and no pinned pane. Unlike the Mastodon and
            // Misskey decks, both post panes are flagged `userOnUserPostsDeck`.
            DeckType.BS_USERTIMELINE -> {
                val userPaneInfo = PaneInfoImpl(PaneType.BS_PROFILE)
                userPaneInfo.param.userId = data.targetUserId.toString()
                userPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(userPaneInfo)

                val userTimelinePaneInfo = PaneInfoImpl(PaneType.BS_USER_POSTS)
                userTimelinePaneInfo.param.userId = data.targetUserId.toString()
                userTimelinePaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                // The status ID is logged before it is checked, so the log shows even a null
                // value.
                logger.dd { "searchTargetStatusId[${data.searchTargetStatusIdString}]" }
                if (data.searchTargetStatusIdString != null) {
                    userTimelinePaneInfo.param.searchTargetStatusIdString = data.searchTargetStatusIdString
                }
                userTimelinePaneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsWithReplies
                userTimelinePaneInfo.param.userOnUserPostsDeck = true
                deck.add(userTimelinePaneInfo)

                val mediaPaneInfo = PaneInfoImpl(PaneType.BS_USER_POSTS)
                mediaPaneInfo.param.userId = data.targetUserId.toString()
                mediaPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                mediaPaneInfo.param.userTweetMode = PaneParam.UserTweetMode.Media
                mediaPaneInfo.param.userOnUserPostsDeck = true
                deck.add(mediaPaneInfo)
            }
            // Taittsuu user deck. The profile and timeline panes carry only `screenNameWIN`, while
            // the media pane also sets `userId`.
            DeckType.TAI_USERTIMELINE -> {
                val userPaneInfo = PaneInfoImpl(PaneType.TAI_PROFILE)
                userPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(userPaneInfo)

                val userTimelinePaneInfo = PaneInfoImpl(PaneType.TAI_USER_TAIITSU)
                userTimelinePaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                userTimelinePaneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsWithReplies
                userTimelinePaneInfo.param.userOnUserTootsDeck = true
                deck.add(userTimelinePaneInfo)

                val mediaPaneInfo = PaneInfoImpl(PaneType.TAI_USER_TAIITSU)
                mediaPaneInfo.param.userId = data.targetUserId.toString()
                mediaPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                mediaPaneInfo.param.userTweetMode = PaneParam.UserTweetMode.Media
                deck.add(mediaPaneInfo)
            }
            // Taittsuu panes take a plain screen name extracted from `screenNameWIN`, which is
            // null when the intent has no target screen name.
            DeckType.TAI_FOLLOW_FOLLOWER -> {
                val followsPaneInfo = PaneInfoImpl(PaneType.TAI_FOLLOW)
                followsPaneInfo.param.userId = data.targetUserId.toString()
                followsPaneInfo.param.screenName = data.targetUserScreenNameWIN?.screenName
                deck.add(followsPaneInfo)

                val followersPaneInfo = PaneInfoImpl(PaneType.TAI_FOLLOWER)
                followersPaneInfo.param.userId = data.targetUserId.toString()
                followersPaneInfo.param.screenName = data.targetUserScreenNameWIN?.screenName
                deck.add(followersPaneInfo)
            }
            DeckType.MST_FOLLOW_FOLLOWER -> {
                val followsPaneInfo = PaneInfoImpl(PaneType.MST_FOLLOW)
                followsPaneInfo.param.userId = data.targetUserId.toString()
                followsPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(followsPaneInfo)

                val followersPaneInfo = PaneInfoImpl(PaneType.MST_FOLLOWER)
                followersPaneInfo.param.userId = data.targetUserId.toString()
                followersPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(followersPaneInfo)
            }
            DeckType.MKY_FOLLOW_FOLLOWER -> {
                val followsPaneInfo = PaneInfoImpl(PaneType.MKY_FOLLOW)
                followsPaneInfo.param.userId = data.targetUserId.toString()
                followsPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(followsPaneInfo)

                val followersPaneInfo = PaneInfoImpl(PaneType.MKY_FOLLOWER)
                followersPaneInfo.param.userId = data.targetUserId.toString()
                followersPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(followersPaneInfo)
            }
            // Bluesky follow deck with five panes in a fixed order: follows, followers, likes,
            // lists, known followers. Each pane gets the same user ID and screen name.
            DeckType.BS_FOLLOW_FOLLOWER -> {
                val followsPaneInfo = PaneInfoImpl(PaneType.BS_FOLLOW)
                followsPaneInfo.param.userId = data.targetUserId.toString()
                followsPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(followsPaneInfo)

                val followersPaneInfo = PaneInfoImpl(PaneType.BS_FOLLOWER)
                followersPaneInfo.param.userId = data.targetUserId.toString()
                followersPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(followersPaneInfo)

                val likePaneInfo = PaneInfoImpl(PaneType.BS_LIKE)
                likePaneInfo.param.userId = data.targetUserId.toString()
                likePaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(likePaneInfo)

                val listPaneInfo = PaneInfoImpl(PaneType.BS_LISTS)
                listPaneInfo.param.userId = data.targetUserId.toString()
                listPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(listPaneInfo)

                val knownFollowersPaneInfo = PaneInfoImpl(PaneType.BS_KNOWN_FOLLOWER)
                knownFollowersPaneInfo.param.userId = data.targetUserId.toString()
                knownFollowersPaneInfo.param.screenNameWIN = data.targetUserScreenNameWIN
                deck.add(knownFollowersPaneInfo)
            }
            // These three deck types produce an identical four-pane deck, so the requested type
            // does not change which panes appear or their order.
            DeckType.TW_FOLLOW, DeckType.TW_FOLLOWER, DeckType.TW_LISTS -> {
                val followsPaneInfo = PaneInfoImpl(PaneType.TW_FOLLOW)
                followsPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(followsPaneInfo)

                val followersPaneInfo = PaneInfoImpl(PaneType.TW_FOLLOWER)
                followersPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(followersPaneInfo)

                val listsPaneInfo = PaneInfoImpl(PaneType.TW_LISTS)
                listsPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(listsPaneInfo)

                val listMembershipsPaneInfo = PaneInfoImpl(PaneType.TW_LISTS_MEMBERSHIPS)
                listMembershipsPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(listMembershipsPaneInfo)
            }
            DeckType.TW_LIKE -> {
                val likesPaneInfo = PaneInfoImpl(PaneType.TW_LIKE)
                likesPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(likesPaneInfo)
            }
            DeckType.TW_QUOTED_TWEETS_OF_USER -> {
                val quotedTweetsOfUserPaneInfo = PaneInfoImpl(PaneType.TW_QUOTED_TWEETS_OF_USER)
                quotedTweetsOfUserPaneInfo.param.screenName = data.targetData?.let { ScreenName(it) }
                deck.add(quotedTweetsOfUserPaneInfo)
            }
            // Unlike the lists pane in the follow deck, this pane gets no screen name.
            DeckType.TW_MYLISTS -> {
                val listsPaneInfo = PaneInfoImpl(PaneType.TW_LISTS)
                deck.add(listsPaneInfo)
            }
            DeckType.TW_BLOCKS -> {
                val listsPaneInfo = PaneInfoImpl(PaneType.TW_BLOCKS)
                deck.add(listsPaneInfo)
            }
            // A single conversation pane titled from a string resource; unlike TW_CONVERSATION, it
            // does not auto-search replies.
            DeckType.TW_TWEET_DETAIL -> {
                val conversationPaneInfo = PaneInfoImpl(PaneType.TW_CONVERSATION)
                conversationPaneInfo.param.statusId = data.targetData
                conversationPaneInfo.param.title = context.getString(R.string.pane_name_tweet)
                deck.add(conversationPaneInfo)
            }
            DeckType.TW_CONVERSATION -> {
                val conversationPaneInfo = PaneInfoImpl(PaneType.TW_CONVERSATION)
                conversationPaneInfo.param.statusId = data.targetData
                // Reply auto-search is enabled only for the conversation deck type.
                conversationPaneInfo.param.autoSearchReplyTweets = true
                deck.add(conversationPaneInfo)

                // The quoted-tweets pane is added only when the intent requests it, so this deck
                // holds one or two panes.
                if (data.showQuotedTweetsTab) {
                    val quotedTweetsPaneInfo = PaneInfoImpl(PaneType.TW_QUOTED_TWEETS_OF_TWEET)
                    quotedTweetsPaneInfo.param.statusId = data.targetData
                    deck.add(quotedTweetsPaneInfo)
                }
            }
            DeckType.TW_SEARCH -> {
                val searchPaneInfo = PaneInfoImpl(PaneType.TW_SEARCH)
                searchPaneInfo.param.searchName = data.targetData
                deck.add(searchPaneInfo)
            }
            DeckType.MST_LOCAL_TIMELINE -> {
                val paneInfo = PaneInfoImpl(PaneType.MST_LOCAL_TIMELINE)
                // The pane is bound to the instance of the intent's account rather than to the
                // main account.
                paneInfo.tabAccountInstanceName = data.accountIdWINFromIntent.instanceName
                deck.add(paneInfo)
            }
            DeckType.MST_SEARCH -> {
                val paneInfo = PaneInfoImpl(PaneType.MST_SEARCH)
                paneInfo.param.searchName = data.targetData
                deck.add(paneInfo)
            }
            DeckType.MKY_SEARCH -> {
                val paneInfo = PaneInfoImpl(PaneType.MKY_SEARCH)
                paneInfo.param.searchName = data.targetData
                deck.add(paneInfo)
            }
            DeckType.BS_SEARCH -> {
                val paneInfo = PaneInfoImpl(PaneType.BS_SEARCH)
                paneInfo.param.searchName = data.targetData
                deck.add(paneInfo)
            }
            DeckType.TW_RT_USERS -> {
                val paneInfo = PaneInfoImpl(PaneType.TW_RT_USERS)
                paneInfo.param.statusId = data.targetData
                deck.add(paneInfo)
            }
            DeckType.TW_REPLY -> {
                val paneInfo = PaneInfoImpl(PaneType.TW_REPLY)
                deck.add(paneInfo)
            }
            DeckType.TW_TREND -> {
                val paneInfo = PaneInfoImpl(PaneType.TW_TREND)
                deck.add(paneInfo)
            }
            DeckType.FILTERED_HOME -> {
                // Throws `IllegalStateException` when the intent has no target tab IDs.
                createFilteredHome(data, deck)
            }
            DeckType.ANY_ONE_TAB -> {
                // When no serialized pane is present, the deck stays empty.
                data.serializedPaneInfoJson1?.let { json ->
                    val paneInfo = PaneInfoImpl.fromJson(json)
                    deck.add(paneInfo)
                }
            }
        }

        // デバッグ表示
        if (TkConfig.debugMode) {
            // The deck is logged as comma-joined pane type names, for example "edition: Light,
            // deck: HOME -> TW_SEARCH,TW_LIKE".
            logger.dd {
                val deckList = deck.value.joinToString(",", transform = { it.type.name })
                "edition: $detectedEditionType, deck: ${data.deckType} -> $deckList"
            }
        }

        // Captured after the type-specific build and before edition changes, so the save check at
        // the end measures only what the edition step did.
        val beforeSize = deck.size

        // Some editions filter the deck to the tabs they allow; some of those also guarantee a
        // home pane at the front, but only for the HOME deck type.
        when (detectedEditionType) {
            EditionType.Light -> {
                // タブ絞り込み
                DeckFactory(logger).filterLightEditionAvailableTabs(deck)

                // ホームがなければ先頭に追加する
                if (data.deckType == DeckType.HOME) {
                    // The filter may have removed the home pane, so the list is scanned for the
                    // first pane of that type.
                    var homeTab: PaneInfo? = null
                    for (paneInfo in deck.value) {
                        if (paneInfo.type == PaneType.TW2_HOME_TIMELINE) {
                            homeTab = paneInfo
                            break
                        }
                    }
                    if (homeTab == null) {
                        logger.ii("ホームがないので追加する")
                        // The pane is inserted at index 0 of the underlying list, so it becomes
                        // the first tab and changes the deck size.
                        deck.value.add(0, PaneInfoImpl(PaneType.TW2_HOME_TIMELINE))
                    }
                }
            }
            EditionType.FullFree -> {
                // 何もしない
            }
            // Same flow as Light, with the search-edition filter and the search-edition home pane
            // type.
            EditionType.ついぺんリサーチ -> {
                // タブ絞り込み
                DeckFactory(logger).filterSearchEditionAvailableTabs(deck)

                // ホームがなければ先頭に追加する
                if (data.deckType == DeckType.HOME) {
                    var homeTab: PaneInfo? = null
                    for (paneInfo in deck.value) {
                        if (paneInfo.type == PaneType.TW_SEARCH_EDITION_HOME) {
                            homeTab = paneInfo
                            break
                        }
                    }
                    if (homeTab == null) {
                        logger.ii("ホームがないので追加する")
                        deck.value.add(0, PaneInfoImpl(PaneType.TW_SEARCH_EDITION_HOME))
                    }
                }
            }
            EditionType.FullPremium -> {
                // 何もしない
            }
            EditionType.FullKindle -> {
                // 何もしない
            }
            // This edition filters tabs but never inserts a home pane.
            EditionType.たいぺん -> {
                // タブ絞り込み
                DeckFactory(logger).filterTaiPaneAvailableTabs(deck)
            }
            // Filters tabs, then adds a home pane only for Mastodon and Misskey main accounts.
            EditionType.ぞーぺん -> {
                // タブ絞り込み
                DeckFactory(logger).filterZonePaneAvailableTabs(deck)

                when (serviceType) {
                    // For these services, filtering is the only change.
                    ServiceType.Twitter, ServiceType.Taittsuu, ServiceType.Bluesky -> {
                        // 何もしない
                    }
                    ServiceType.Mastodon -> {
                        // ホームがなければ先頭に追加する
                        if (data.deckType == DeckType.HOME) {
                            val targetTabType = PaneType.MST_HOME_TIMELINE
                            var homeTab: PaneInfo? = null
                            for (paneInfo in deck.value) {
                                // Only a home pane bound to the default account counts, so a deck
                                // whose home panes belong to specific accounts still gets a new
                                // one at the front.
                                if (paneInfo.type == targetTabType && paneInfo.accountIdWIN.isDefaultAccountId()) {
                                    homeTab = paneInfo
                                    break
                                }
                            }
                            if (homeTab == null) {
                                logger.ii("ホームがないので追加する")
                                deck.value.add(0, PaneInfoImpl(targetTabType))
                            }
                        }
                    }
                    ServiceType.Misskey -> {
                        // ホームがなければ先頭に追加する
                        if (data.deckType == DeckType.HOME) {
                            val targetTabType = PaneType.MKY_HOME_TIMELINE
                            var homeTab: PaneInfo? = null
                            for (paneInfo in deck.value) {
                                // Same default-account rule as the Mastodon branch, applied to the
                                // Misskey home timeline.
                                if (paneInfo.type == targetTabType && paneInfo.accountIdWIN.isDefaultAccountId()) {
                                    homeTab = paneInfo
                                    break
                                }
                            }
                            if (homeTab == null) {
                                logger.ii("ホームがないので追加する")
                                deck.value.add(0, PaneInfoImpl(targetTabType))
                            }
                        }
                    }
                }
            }
        }

        // エディション適用後のタブ数が変化していれば保存対象
        if (data.deckType == DeckType.HOME && beforeSize != deck.size) {
            val mainAccountIdWIN = accountProvider.mainAccountIdWIN
            // For example, a HOME deck of 8 panes that the Light filter cuts to 5, plus an
            // inserted home pane, gives 6 panes, which differs from 8, so the deck is saved. If
            // the filter drops one pane and one home pane is inserted, the size stays 8 and
            // nothing is saved.
            val afterSize = deck.size
            logger.ii("[$mainAccountIdWIN] ホームで件数が変化しているので保存する [$beforeSize] -> [$afterSize]")
            // The deck is saved under the main account, the same account whose deck the HOME
            // branch loaded.
            deck.save(mainAccountIdWIN)
        }
    }
}
