package com.fennoria.core

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Deck
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.LoginType
import com.fennoria.shared_core.lifecycle.LiveEvent
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.core.context.GlobalContext
import twitter4j.ResponseList
import twitter4j.Status

/**
 * State of the main screen: the deck (its tabs) and the current tab, what the intent asked for,
 * the edition, the floating button, and the events that the tabs, the side menu and the toolbars
 * send each other through the activity.
 */
class MainActivityViewModelImpl(application: Application) : MainActivityViewModel(application) {

    val logger = MyLogger("[MainActivityViewModel] ")

    val accountRepository: AccountRepository? by lazy { GlobalContext.getOrNull()?.getOrNull<AccountRepository>() }

    private val editionDetector: EditionDetector? by lazy { GlobalContext.getOrNull()?.getOrNull<EditionDetector>() }

    /**
     * What the activity was started for; the activity sets it from its intent.
     */
    var intentData: TPIntentData = TPIntentData()

    // ---- deck ----

    val deck = Deck()

    @get:JvmName("deckValueList")
    val deckValue: List<PaneInfo>
        get() = deck.value

    fun getDeckValue(): List<PaneInfo> = deckValue

    @get:JvmName("tabCountValue")
    val tabCount: Int
        get() = deck.size

    fun getTabCount(): Int = tabCount

    fun paneInfo(index: Int): PaneInfo = deck.value[index]

    /**
     * Only the home deck is the user's own: other decks (a user's timeline, a search...) are built
     * from the intent and not kept.
     */
    fun saveDeckIfHome() {
        if (!isHome) {
            logger.dd { "not home, deck not saved: deckType[${intentData.deckType}]" }
            return
        }
        deck.save(accountProvider.mainAccountIdWIN)
        deckUpdatedForBackup.call(Unit)
    }

    /**
     * Adds a tab with the tweets around each retweet of the retweeted-users list (one per status,
     * none twice), then lets the pager show them.
     */
    fun addPagesForRetweetedUsers(result: ResponseList<Status>) {
        logger.dd { "result[${result.size}]" }
        result.forEach { status ->
            val exists = deckValue.any { it.param.searchTargetStatusIdLong == status.id }
            if (!exists) {
                deck.add(PaneInfoImpl(PaneType.TW_USER_TWEET).apply {
                    param.screenName = status.user?.screenName?.let { ScreenName(it) }
                    param.searchTargetStatusIdLong = status.id
                    param.searchAroundTweetsMode = true
                })
            }
        }
        notifyPagerDataSetChanged.call(Unit)
    }

    fun getTabTitle(index: Int): TabTitle? {
        val pi = deck.value.getOrNull(index) ?: return null
        val context = getApplication<Application>()
        val account = if (pi.isMastodonVirtualAccount || pi.accountId.isDefaultAccountId) {
            null
        } else {
            accountRepository?.getAccountByAccountId(pi.accountIdWIN)
        }
        return TabTitle(
            pi.getDefaultPageTitle(context),
            account?.let { it.accountAlias ?: "@${it.screenName}" },
            pi.isMastodonVirtualAccount,
            pi.tabAccountInstanceName?.rawValue,
            null,
        )
    }

    // ---- intent / edition ----

    @get:JvmName("isHomeValue")
    val isHome: Boolean
        get() = intentData.deckType == DeckType.HOME

    fun isHome(): Boolean = isHome

    @get:JvmName("isHomeOrFilteredHomeValue")
    val isHomeOrFilteredHome: Boolean
        get() = intentData.deckType == DeckType.HOME || intentData.deckType == DeckType.FILTERED_HOME

    fun isHomeOrFilteredHome(): Boolean = isHomeOrFilteredHome

    @get:JvmName("editionTypeValue")
    val editionType: EditionType
        get() = editionDetector?.editionType ?: EditionType.FullFree

    fun getEditionType(): EditionType = editionType

    /**
     * The research edition, or an account whose user timeline the remote config holds back, open
     * tweets in the official app instead of their own screens.
     */
    fun isSearchEditionOrUserTimelineRestricted(): Boolean {
        if (editionType.isついぺんリサーチ()) {
            return true
        }
        return !RemoteConfigRestrictionUtil.isUserTimelinePermittedOrSpecialAccountId(logger, currentTabAccountIdOrDefault)
    }

    /**
     * How often the app has been started, counted in the preferences.
     */
    val runCount: Int
        get() = PrefUtil.getSharedPreferences().getInt(PREF_KEY_RUN_COUNT, 0)

    fun incrementRunCount() {
        PrefUtil.getSharedPreferences().edit().putInt(PREF_KEY_RUN_COUNT, runCount + 1).apply()
    }

    // ---- current tab ----

    private val currentTabMutableLiveData = MutableLiveData(0)

    val currentTabLiveData: LiveData<Int>
        get() = currentTabMutableLiveData

    val currentPage: LiveData<Int>
        get() = currentTabMutableLiveData

    private var lastTabChangedAt = 0L
    private var lastTabJumpedAt = 0L

    @get:JvmName("isFastTabChangingValue")
    var isFastTabChanging = false
        private set

    fun isFastTabChanging(): Boolean = isFastTabChanging

    @get:JvmName("isTabJumpedRecentlyValue")
    val isTabJumpedRecently: Boolean
        get() = System.currentTimeMillis() - lastTabJumpedAt < TAB_JUMPED_RECENTLY_MS

    fun isTabJumpedRecently(): Boolean = isTabJumpedRecently

    @get:JvmName("currentTabValue")
    @set:JvmName("currentTabValue")
    var currentTab: Int
        get() = currentTabMutableLiveData.value ?: 0
        set(value) {
            val now = System.currentTimeMillis()
            val previous = currentTab
            isFastTabChanging = now - lastTabChangedAt < FAST_TAB_CHANGING_MS
            if (kotlin.math.abs(value - previous) > 1) {
                lastTabJumpedAt = now
            }
            lastTabChangedAt = now
            currentTabMutableLiveData.value = value
        }

    fun getCurrentTab(): Int = currentTab

    fun setCurrentTab(position: Int) {
        currentTab = position
    }

    private val currentPaneInfo: PaneInfo?
        get() = deck.value.getOrNull(currentTab)

    val currentPaneType: PaneType?
        get() = currentPaneInfo?.type

    @get:JvmName("currentTabAccountIdWINValue")
    val currentTabAccountIdWIN: AccountIdWIN
        get() = currentPaneInfo?.getActualAccountIdWIN(accountProvider.mainAccountIdWIN) ?: accountProvider.mainAccountIdWIN

    fun getCurrentTabAccountIdWIN(): AccountIdWIN = currentTabAccountIdWIN

    @get:JvmName("currentTabAccountIdOrDefaultValue")
    val currentTabAccountIdOrDefault: AccountId
        get() = currentPaneInfo?.accountId ?: AccountId.DEFAULT

    fun getCurrentTabAccountIdOrDefault(): AccountId = currentTabAccountIdOrDefault

    fun getCurrentPaneAccountId(): AccountId = currentTabAccountIdOrDefault

    @get:JvmName("currentTabServiceTypeValue")
    val currentTabServiceType: ServiceType
        get() = currentPaneInfo?.type?.serviceType ?: accountProvider.mainAccountServiceType

    fun getCurrentTabServiceType(): ServiceType = currentTabServiceType

    val currentTabAccountScreenNameWIN: ScreenNameWIN?
        get() = accountRepository?.getAccountByAccountId(currentTabAccountIdWIN)?.screenNameWIN

    // ---- unread counts ----

    /**
     * The index of the first unread item of each tab.
     */
    val unreadCountCache = MutableLiveData<HashMap<PaneInfo, Int>>(HashMap())

    fun setUnreadCount(paneInfo: PaneInfo, unreadItemIndex: Int) {
        val map = unreadCountCache.value ?: HashMap()
        if (map[paneInfo] == unreadItemIndex) {
            return
        }
        map[paneInfo] = unreadItemIndex
        unreadCountCache.value = map
    }

    @get:JvmName("unreadCountUpdatedEvent")
    val unreadCountUpdated = LiveEvent<Unit>()

    fun getUnreadCountUpdated(): LiveEvent<Unit> = unreadCountUpdated

    // ---- new reply / message marks ----

    val enableReplyNewButton = MutableLiveData(false)

    val setLastLoadedTimeTo = MutableLiveData<PaneType>()

    /**
     * The reply tab has been loaded: the reply check starts its interval again and the new-reply
     * mark goes away.
     */
    fun setReplyTopData(activity: FennoRiaInterface) {
        val notificationData = NotificationData.of(accountProvider.mainAccountIdWIN, logger)
        notificationData.replyTopStatusLoadedTime = System.currentTimeMillis()
        notificationData.saveReplyTopData()
        enableReplyNewButton.value = false
        activity.logger.dd { "reply top data updated" }
    }

    /**
     * Remembers the newest message seen, so that only messages after it count as new.
     */
    fun setDMTopDataId(dmId: Long, activity: FennoRiaInterface) {
        PrefUtil.getSharedPreferences().edit().putLong(PREF_KEY_DM_TOP_DATA_ID, dmId).apply()
        activity.logger.dd { "dm top data id[$dmId]" }
    }

    // ---- floating action button ----

    enum class FabType {
        Hidden,
        AddIcon,
        SearchIcon,
    }

    val fabType = MutableStateFlow(FabType.Hidden)

    fun setFabType(type: FabType) {
        fabType.value = type
    }

    val fabEnabled = MutableLiveData(true)

    val fabClicked = LiveEvent<Unit>()

    val fabClickedEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * What the floating button shows, for the activity to set the button up.
     */
    val fabInfo: Flow<FabInfo>
        get() = fabType.map { FabInfo(it) }

    fun onFabClicked() {
        fabClicked.call(Unit)
        fabClickedEvent.tryEmit(Unit)
    }

    // ---- pager ----

    @get:JvmName("isViewPagerDraggingValue")
    var isViewPagerDragging = false
        private set

    fun isViewPagerDragging(): Boolean = isViewPagerDragging

    fun setViewPagerDragging(dragging: Boolean) {
        isViewPagerDragging = dragging
    }

    /**
     * While the guide overlay is shown, the toolbar's buttons do nothing.
     */
    var enableShowcaseView = false

    // ---- bottom toolbar ----

    val bottomToolbarButtonClicked = MutableLiveData<BottomToolbarFunction>()

    val bottomToolbarButtonLongClicked = MutableLiveData<BottomToolbarFunction>()

    /**
     * Whether the Taittsuu home campaign is on; the activity's title follows it.
     */
    val taiHomeCampaignEnabledStateFlow = MutableStateFlow(false)

    // ---- messages ----

    /**
     * A message for the user about an account's action; the activity shows it as a snackbar or a
     * toast.
     */
    val snackbarOrToastEvent = LiveEvent<Pair<AccountIdWIN, String>>()

    fun showSnackbarOrToastWithAccountId(accountIdWIN: AccountIdWIN, message: String) {
        snackbarOrToastEvent.call(Pair(accountIdWIN, message))
    }

    fun showSnackbarOrToastWithAccountId(accountIdWIN: AccountIdWIN, @StringRes messageId: Int) {
        showSnackbarOrToastWithAccountId(accountIdWIN, getApplication<Application>().getString(messageId))
    }

    // ---- progress ----

    private var topProgressBarLoadingCount = 0

    val topProgressBarVisible = MutableLiveData(false)

    /**
     * Runs the block with the top progress bar shown; the bar stays while any such block runs.
     */
    suspend fun <T> topProgressBarLoading(block: suspend () -> T): T {
        topProgressBarLoadingCount++
        topProgressBarVisible.postValue(true)
        try {
            return block()
        } finally {
            topProgressBarLoadingCount--
            if (topProgressBarLoadingCount <= 0) {
                topProgressBarLoadingCount = 0
                topProgressBarVisible.postValue(false)
            }
        }
    }

    val appTitleToolbarUIState = MutableStateFlow(AppTitleToolbarUIState())

    /**
     * The height of the spacer put after a timeline's last item, as a ratio of the screen.
     */
    @get:JvmName("dummySpacerRatioValue")
    var dummySpacerRatio: Double = 1.0

    fun getDummySpacerRatio(): Double = dummySpacerRatio

    // ---- events between the tabs, the side menu and the toolbars ----

    val bottomToolbarLoadingStateUpdated = LiveEvent<Unit>()
    val notifyPagerDataSetChanged = LiveEvent<Unit>()
    val setupSideMenuEvent = LiveEvent<Unit>()
    val showSideMenuEvent = LiveEvent<Unit>()
    val sideMenuSupportAreaUpdated = LiveEvent<Unit>()
    val cancelTask = LiveEvent<Unit>()
    val showOfficialAppForSearch = LiveEvent<Unit>()
    val pinnedNoteUpdated = LiveEvent<Unit>()
    val listUpdated = LiveEvent<Unit>()
    val deckUpdatedForBackup = LiveEvent<Unit>()

    /**
     * The id of a user taken off the list shown in a list member tab.
     */
    val listMemberRemoved = LiveEvent<String>()

    /**
     * The id of a post whose like was taken back; like tabs drop it.
     */
    val favoriteDataRemoved = LiveEvent<String>()

    /**
     * (clip id, note id) of a note taken out of a clip.
     */
    val clipDataRemoved = LiveEvent<Pair<String, String>>()

    val bookmarkDataRemoved = MutableLiveData<String>()

    val pagerTabStripColorUpdated = MutableLiveData<Int>()

    val mastodonInstanceAnnouncements = LiveEvent<List<mastodon4j.api.entity.Announcement>?>()

    val misskeyInstanceAnnouncements = LiveEvent<List<misskey4j.entity.Announcements>?>()

    val sideMenuClicked = MutableLiveData<Int>()

    val sideMenuLongClicked = MutableLiveData<Int>()

    val startOnboardingLoginActivityEvent = MutableLiveData<LoginType>()

    val startSearchOnCurrentTab = MutableLiveData<String>()

    /**
     * The index of a tab whose search keyword changed; the activity updates its title.
     */
    val searchQueryUpdatedEvent = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    fun searchQueryUpdated(position: Int) {
        saveDeckIfHome()
        searchQueryUpdatedEvent.tryEmit(position)
    }

    companion object {
        private const val PREF_KEY_RUN_COUNT = "RunCount"
        private const val PREF_KEY_DM_TOP_DATA_ID = "DMTopDataId"
        private const val FAST_TAB_CHANGING_MS = 300L
        private const val TAB_JUMPED_RECENTLY_MS = 1000L
    }
}
