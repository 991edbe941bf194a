/*
 * Backs an emoji picker with three tabs: a History tab (pinned deck plus recent picks), a catalog
 * of the instance's custom emojis grouped by category, and a New tab grouped by date. The expected
 * order is: `loadFromIntent` sets the instance and service type; `loadCustomEmojis` fetches emojis
 * into `allCategoryToEmojis` and `allEmojiMap`, then fires `customEmojisLoaded`; the
 * `init*TabContent` methods then build render rows and fire their tab events. All tabs share
 * `filteredCategoryToEmojis` and the current search text. Deck, history and collapsed categories
 * are stored per instance through repositories.
 */
package com.fennoria.custom_emoji_picker

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.MstEmojisRepository
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.custom_emoji_picker.adapter.RowRenderItem
import com.fennoria.custom_emoji_picker.model.EmojiCategory
import com.fennoria.custom_emoji_picker.model.SelectedItem
import com.fennoria.custom_emoji_picker.model.TabInfo
import com.fennoria.custom_emoji_picker.repository.ClosedCategoryRepository
import com.fennoria.custom_emoji_picker.repository.CustomEmojiHistoryRepository
import com.fennoria.custom_emoji_picker.repository.NewEmojiHistoryRepository
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain_fediverse.matchShortcodeOrAliases
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.lifecycle.LiveEvent
import com.fennoria.shared_core.util.SingleLiveEvent
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.Date
import java.util.TreeMap
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CustomEmojiPickerActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application), KoinComponent {
    /**
     * Only the application context is kept, which does not hold an Activity; toasts in
     * `loadFromIntent` use it.
     */
    @SuppressLint("StaticFieldLeak")
    private val context: Context = getApplication<Application>().applicationContext
    internal val logger by lazy {
        MyLogger("[CustomEmojiPickerVM]: ")
    }

    /**
     * Both lateinit fields are assigned only by `loadFromIntent`; any load or save before a
     * successful call throws UninitializedPropertyAccessException.
     */
    lateinit var mInstanceName: InstanceName
    lateinit var mServiceType: ServiceType

    var mEmojiReactionSelectMode = false
    val mSelectedItems = ArrayList<SelectedItem>()

    private val eventBus: EventBus by inject()

    /**
     * Sorted by EmojiCategory ordering; fully replaced on each successful `loadCustomEmojis`.
     */
    val allCategoryToEmojis = TreeMap<EmojiCategory, ArrayList<TPEmoji>>()
    /**
     * Shortcode index over every category; if a shortcode appears in two categories, the one
     * iterated last wins.
     */
    internal val allEmojiMap = HashMap<String, TPEmoji>()
    /**
     * Shared by all tabs: `initMainTabContent` clears and refills it, the history builder adds the
     * deck and history keys, and the New builder adds date-named keys. Running the main-tab init
     * after the others drops their keys.
     */
    val filteredCategoryToEmojis = TreeMap<EmojiCategory, ArrayList<TPEmoji>>()

    val customEmojisLoaded = SingleLiveEvent<Unit>()
    val tabInfoArray = arrayOf(
            TabInfo("History", R.drawable.baseline_history_24),
            TabInfo("Emojis", R.drawable.twemoji_1f60e_1),
            TabInfo("New", R.drawable.baseline_new_releases_24),
    )
    val mainRenderItems = ArrayList<RowRenderItem>()
    val historyRenderItems = ArrayList<RowRenderItem>()
    val newRenderItems = ArrayList<RowRenderItem>()

    val searchTextLiveData = LiveEvent<String>()
    /**
     * A missing value reads as an empty string, and empty means no filtering anywhere.
     */
    private val searchText get() = searchTextLiveData.value ?: ""

    val historyTabUpdatedEvent = SingleLiveEvent<Unit>()
    val customEmojiTabUpdatedEvent = SingleLiveEvent<Unit>()
    val newEmojiTabUpdatedEvent = SingleLiveEvent<Unit>()

    /**
     * Same repository class as the deck below; the different key prefixes keep history and deck
     * stored apart.
     */
    private val mHistoryRepository by lazy { CustomEmojiHistoryRepository(logger, "HistoryCodes_") }
    val mDeckRepository by lazy { CustomEmojiHistoryRepository(logger, "DeckEmojiCodes_") }
    private val mNewEmojiHistoryRepository by lazy { NewEmojiHistoryRepository(logger) }
    val mClosedCategoryRepository by lazy { ClosedCategoryRepository(logger) }

    var isDeckEditMode = LiveEvent<Boolean>()
    var isDeckEditModeAndDragging = LiveEvent<Boolean>()
    var draggingEmojiWithSize: RowRenderItem.EmojiWithSize? = null
    var pullToRefreshing = LiveEvent<Boolean>()

    /**
     * [Deck]の絵文字追加
     */
    fun addEmojiToDeck(e: TPEmoji) {
        // Guard needed because `togglePinned` flips state; without it, adding an already pinned
        // emoji would unpin it.
        if (isPinned(e)) {
            logger.dd { "既にデッキに追加済み: ${e.shortcode}" }
            return
        }

        // 同名の絵文字を追加
        togglePinned(e.shortcode)
    }

    /**
     * Copies both shortcode lists before switching to Dispatchers.Default, then resolves them
     * through `allEmojiMap` with the search filter applied. History entries already in the deck
     * are left out, so an emoji appears only once: deck [a, b] and history [b, c] give history
     * [c].
     */
    suspend fun createHistoryRenderItems() {
        val shortcodesInDeck = mDeckRepository.shortcodes.toList()
        val shortcodesInHistory = mHistoryRepository.shortcodes.toList()
        var deckEmojis: List<TPEmoji>? = null
        var historyEmojis: List<TPEmoji>? = null
        withContext(Dispatchers.Default) {
            deckEmojis = shortcodesToEmojisWithFilter(shortcodesInDeck, allEmojiMap)
            val deckShortcodeHashSet = shortcodesInDeck.toSet()
            val historyShortcodesNotInDeck = ArrayList<String>() // deckにないHistory
            shortcodesInHistory.forEach {
                if (!deckShortcodeHashSet.contains(it)) {
                    historyShortcodesNotInDeck.add(it)
                }
            }
            historyEmojis = shortcodesToEmojisWithFilter(historyShortcodesNotInDeck, allEmojiMap)
        }
        // The `!!` holds because `withContext` returns only after both lists are assigned.
        filteredCategoryToEmojis[EmojiCategory.deck] = ArrayList(deckEmojis!!)
        filteredCategoryToEmojis[EmojiCategory.history] = ArrayList(historyEmojis!!)
        RenderItemCreator(logger).createHistoryRenderItems(historyRenderItems, historyEmojis!!, deckEmojis!!)
    }

    /**
     * [New]の描画アイテム作成
     */
    suspend fun createNewRenderItems(context: Context) {
        // Works on a sorted copy (newest first) so the repository's list is not reordered; the
        // LinkedHashMap keeps that order for the rendered sections.
        val newEmojiHistory = ArrayList(mNewEmojiHistoryRepository.newEmojiHistory)
        newEmojiHistory.sortByDescending { it.date }
        val categoryToEmojis = LinkedHashMap<EmojiCategory, List<TPEmoji>>()
        withContext(Dispatchers.Default) {
            logger.dd { "新着絵文字履歴のカテゴリ数[${newEmojiHistory.size}]" }
            newEmojiHistory.forEach { item ->
                val date = item.date
                val shortcodes = item.emojiNames
                logger.dd { "date[$date], shortcodes[${shortcodes.size}]" }
                val emojis = shortcodesToEmojisWithFilter(shortcodes, allEmojiMap)

                if (emojis.isNotEmpty()) {
                    // Entries whose dates format to the same text share a category, and their
                    // emoji lists are appended in order: two entries on one day with [a] and [b]
                    // give one section [a, b].
                    val category = EmojiCategory(TPDateTimeUtil.formatDateText(context, Date(date)).toString())
                    // Entries whose emojis are all unknown or filtered out are skipped above, so
                    // they create no empty section.
                    if (categoryToEmojis.containsKey(category)) {
                        // 出現済みのカテゴリ
                        val list = categoryToEmojis[category]!!.toMutableList()
                        list.addAll(emojis)
                        categoryToEmojis[category] = list
                    } else {
                        // 新カテゴリ
                        categoryToEmojis[category] = emojis
                    }
                }
            }
        }
        categoryToEmojis.keys.forEach { category ->
            filteredCategoryToEmojis[category] = ArrayList(categoryToEmojis[category]!!)
        }
        // Collapsed-section state is read per instance so the row builder can render closed
        // sections.
        val closedEmojisCategory = mClosedCategoryRepository.load(mInstanceName)
        RenderItemCreator(logger).createNewEmojiRenderItems(newRenderItems, categoryToEmojis, closedEmojisCategory, context)
    }

    /**
     * 履歴の絵文字削除
     */
    suspend fun deleteEmojiInHistory(emoji: TPEmoji) {
        // Locates the entry by shortcode (first occurrence), then saves and rebuilds so the tab
        // reflects the removal.
        val indexInCategory = mHistoryRepository.shortcodes.indexOf(emoji.shortcode)
        logger.dd { "indexInCategory[$indexInCategory], emoji.shortcode[${emoji.shortcode}]" }
        mHistoryRepository.removeAt(indexInCategory)
        mHistoryRepository.save(mInstanceName)
        createHistoryRenderItems()
        historyTabUpdatedEvent.call()
    }

    suspend fun initHistoryEmojiTabContent() {
        logger.dd { "** Historyタブの初期化" }
        // Both loads receive the currently known shortcodes, so this must run after
        // `loadCustomEmojis` has filled `allEmojiMap`.
        mHistoryRepository.load(mInstanceName, allEmojiMap.keys)
        mDeckRepository.load(mInstanceName, allEmojiMap.keys)
        logger.dd { "Deck+History復元完了: deck[${mDeckRepository.shortcodes.size}], history[${mHistoryRepository.shortcodes.size}]" }
        createHistoryRenderItems()
        logger.dd { "History描画用データ生成完了[${historyRenderItems.size}]" }
        historyTabUpdatedEvent.call()
    }

    suspend fun initMainTabContent() {
        logger.dd { "** カスタム絵文字タブの初期化" }
        // Filtering runs off the main thread; the shared map is swapped only after it finishes.
        val filteredMap = withContext(Dispatchers.Default) {
            makeFilteredCategoryToEmojis()
        }
        // The clear also removes deck, history and date categories previously stored by the other
        // tab builders.
        filteredCategoryToEmojis.clear()
        filteredCategoryToEmojis.putAll(filteredMap)

        val closedEmojisCategory = mClosedCategoryRepository.load(mInstanceName)
        RenderItemCreator(logger).createMainRenderItems(mainRenderItems, filteredCategoryToEmojis, closedEmojisCategory)
        customEmojiTabUpdatedEvent.call()
    }

    suspend fun initNewEmojiTabContent(context: Context) {
        logger.dd { "** Newタブの初期化" }
        // Loads the persisted new-emoji history for this instance before the rows are built.
        mNewEmojiHistoryRepository.load(mInstanceName)
        logger.dd { "NewEmojiHistory復元完了: history[${mNewEmojiHistoryRepository.newEmojiHistory.size}]" }
        createNewRenderItems(context)
        logger.dd { "NewEmoji描画用データ生成完了[${newRenderItems.size}]" }
        newEmojiTabUpdatedEvent.call()

    }

    fun isPinned(e: TPEmoji): Boolean {
        return mDeckRepository.shortcodes.contains(e.shortcode)
    }

    /**
     * Waits 100 ms, then fetches behind an optional progress dialog. The per-service map is built
     * on Dispatchers.Default and installed on the launching dispatcher. Only MastodonException is
     * turned into a user message; other exceptions propagate out of the coroutine. The finally
     * block clears the pull-to-refresh state on every exit path.
     */
    fun loadCustomEmojis(context: Context, forceReload: Boolean, showProgressDialog: Boolean = true) {
        viewModelScope.launch {
            delay(100)
            try {
                try {
                    CoroutineUtil.progressDialog(context, "Loading...", showProgressDialog) {
                        val result = withContext(Dispatchers.Default) {
                            // `loadFromIntent` accepts only Mastodon and Misskey, so these throw
                            // branches are reached only if `mServiceType` was set some other way.
                            when (mServiceType) {
                                ServiceType.Mastodon -> loadMastodonCustomEmojisIn(forceReload)
                                ServiceType.Misskey -> loadMisskeyCustomEmojisIn(forceReload)
                                ServiceType.Taittsuu,
                                ServiceType.Twitter,
                                ServiceType.Bluesky ->
                                    throw IllegalStateException("invalid service type($mServiceType)")
                            }
                        }
                        // Both maps are rebuilt only after the fetch succeeded; on failure, the
                        // previous contents remain.
                        allCategoryToEmojis.clear()
                        allCategoryToEmojis.putAll(result)
                        allEmojiMap.clear()
                        val start = System.currentTimeMillis()
                        allCategoryToEmojis.forEach { (_, emojis) ->
                            emojis.forEach { emoji ->
                                allEmojiMap[emoji.shortcode] = emoji
                            }
                        }
                        logger.ddWithElapsedTime("allEmojiMap[${allEmojiMap.size}]: [{elapsed}ms]", start)
                        customEmojisLoaded.call()
                    }
                } catch (e: MastodonException) {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                }
            } finally {
                pullToRefreshing.call(false)
            }
        }
    }

    /**
     * Returns false for a null intent, a missing instance name (toast), a missing service type
     * (toast), or a type string that cannot be parsed or is not Mastodon or Misskey. The instance
     * name is assigned before the type is checked, so a false result can still leave it set.
     */
    fun loadFromIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        intent.getStringExtra("INSTANCE_NAME")?.let {
            logger.ii("instanceName: $it")
            mInstanceName = InstanceName(it)
        } ?: run {
            Toast.makeText(context, "no instance name", Toast.LENGTH_SHORT).show()
            return false
        }
        intent.getStringExtra("SERVICE_TYPE")?.let { serviceTypeString ->
            logger.ii("serviceType: $serviceTypeString")
            ServiceType.fromString(serviceTypeString)?.let { serviceType ->
                when (serviceType) {
                    ServiceType.Mastodon, ServiceType.Misskey -> {
                    } // OK
                    ServiceType.Taittsuu,
                    ServiceType.Twitter,
                    ServiceType.Bluesky -> {
                        logger.dd { "invalid service type" }
                        return false
                    }
                }
                logger.dd { " service type check: OK" }
                mServiceType = serviceType
            } ?: run {
                logger.dd { "invalid service type" }
                return false
            }
        } ?: run {
            Toast.makeText(context, "no service type", Toast.LENGTH_SHORT).show()
            return false
        }
        // Defaults to false when the extra is absent.
        mEmojiReactionSelectMode = intent.getBooleanExtra("one_emoji_reaction_select_mode", false)
        return true
    }

    /**
     * Persists the new deck order, then rebuilds history rows with `runBlocking`, which blocks the
     * calling thread until the rebuild ends.
     */
    fun moveDeckEmoji(emoji: TPEmoji, newItemIndex: Int) {
        mDeckRepository.moveEmoji(emoji, newItemIndex)
        mDeckRepository.save(mInstanceName)
        runBlocking { createHistoryRenderItems() }
        historyTabUpdatedEvent.call()
    }

    /**
     * Order matters: move to top, rebuild rows, notify the UI, and only then persist.
     */
    fun onEmojiSelected(emoji: TPEmoji) {
        viewModelScope.launch {
            // 選択したemojiを先頭に
            mHistoryRepository.addOrMoveToTop(emoji.shortcode)
            // History描画用データの再作成
            createHistoryRenderItems()
            historyTabUpdatedEvent.call()
            // 最終的にはHistoryのリポジトリを保存
            mHistoryRepository.save(mInstanceName)
        }
    }

    fun toggleDeckEditMode() {
        // A never-posted value counts as false, so the first toggle turns edit mode on.
        val currentValue = isDeckEditMode.value ?: false
        logger.dd { currentValue.toString() }
        isDeckEditMode.call(!currentValue)
    }

    /**
     * [Deck] 絵文字ピン留め・解除
     */
    fun togglePinned(shortcode: String) {
        // Saves right after toggling, then rebuilds synchronously, so the History tab shows the
        // new pin state when the event fires.
        mDeckRepository.toggle(shortcode)
        mDeckRepository.save(mInstanceName)
        runBlocking { createHistoryRenderItems() }
        historyTabUpdatedEvent.call()
    }

    /**
     * [Deck] 絵文字削除
     */
    fun unpinDeckEmoji(e: TPEmoji) {
        // Mirror of the guard in `addEmojiToDeck`: calling toggle on an unpinned emoji would pin
        // it instead.
        if (!isPinned(e)) {
            logger.dd { "既にデッキから削除済み: ${e.shortcode}" }
            return
        }

        togglePinned(e.shortcode)
    }

    /**
     * With search text, keeps only matching emojis and drops categories left empty: searching
     * "cat" over A [cat, dog] and B [dog] yields only A [cat]. Without search text, it copies the
     * entries, so the result shares the same list objects as `allCategoryToEmojis`.
     */
    private fun makeFilteredCategoryToEmojis(): TreeMap<EmojiCategory, ArrayList<TPEmoji>> {
        val tmp = TreeMap<EmojiCategory, ArrayList<TPEmoji>>()
        if (searchText.isNotEmpty()) {
            allCategoryToEmojis.forEach { (category, emojis) ->
                val list = ArrayList<TPEmoji>()
                emojis.forEach { emoji ->
                    // フィルタリング
                    val matched = emoji.matchShortcodeOrAliases(searchText)

                    if (matched) {
                        list.add(emoji)
                    }
                }
                if (list.isNotEmpty()) {
                    tmp[category] = list
                }
            }
        } else {
            tmp.putAll(allCategoryToEmojis)
        }
        return tmp
    }

    /**
     * Keeps input order and drops shortcodes missing from `allEmojis`. When a filter is set, it
     * also drops non-matching emojis: [x, y, z] with y unknown and no filter gives [x, z].
     */
    internal fun shortcodesToEmojisWithFilter(shortcodes: List<String>, allEmojis: Map<String, TPEmoji>): List<TPEmoji> {
        val filter = searchText
        val tmp = shortcodes.map { shortcode ->
            var emoji = allEmojis[shortcode]

            // フィルタリング
            if (filter.isNotEmpty() && (emoji == null || !emoji.matchShortcodeOrAliases(filter))) {
                emoji = null
            }
            emoji
        }.filterNotNull().toList()

        return tmp
    }

    /**
     * Emojis hidden from the picker are skipped; a null category maps to an empty category name.
     * Within a category, emojis keep the order returned by the repository.
     */
    internal suspend fun loadMastodonCustomEmojisIn(forceReload: Boolean): TreeMap<EmojiCategory, ArrayList<TPEmoji>> {
        val mstEmojisRepository = MstEmojisRepository(logger, mInstanceName)
        val emojis = mstEmojisRepository.loadAsync(forceReload)
        logger.dd { "emojis:[${emojis.size}]" }
        val first = emojis.firstOrNull()
        logger.dd { "emoji[0]:[$first]" }
        val categoryToEmojis: TreeMap<EmojiCategory, ArrayList<TPEmoji>> = TreeMap()
        emojis.forEach { emoji ->
            if (!emoji.visibleInPicker) {
                logger.dd { "skip (not visibleInPicker): ${emoji.shortcode}" }
                return@forEach
            }
            val category = EmojiCategory(emoji.category ?: "")
            if (categoryToEmojis.containsKey(category)) {
                categoryToEmojis[category]!!.add(emoji.toTPEmoji)
            } else {
                categoryToEmojis[category] = ArrayList()
                categoryToEmojis[category]!!.add(emoji.toTPEmoji)
            }
        }
        return categoryToEmojis
    }

    internal suspend fun loadMisskeyCustomEmojisIn(forceReload: Boolean): TreeMap<EmojiCategory, ArrayList<TPEmoji>> {
        val mkyEmojisRepository = MkyEmojisRepository(logger, mInstanceName)
        var emojiLoadStarted = false
        // The listener sets the flag when the repository reports an API call, so loads that make
        // no call send no event below.
        mkyEmojisRepository.setBeforeAPICallListener {
            logger.dd { "絵文字ロード開始" }
            emojiLoadStarted = true
        }
        val emojis = mkyEmojisRepository.loadAsyncAsTPEmoji(forceReload)
        logger.dd { "絵文字ロード完了 emojis[${emojis.size}], emojiLoadStarted[$emojiLoadStarted]" }
        val first = emojis.firstOrNull()
        logger.dd { "emoji[0]:[$first]" }
        // Only a load that reached the API notifies other components through the event bus.
        if (emojiLoadStarted) {
            eventBus.sendNewMisskeyEmojisLoadedAt()
        }
        val categoryToEmojis: TreeMap<EmojiCategory, ArrayList<TPEmoji>> = TreeMap()
        emojis.forEach { emoji ->
            val category = EmojiCategory(emoji.category ?: "")
            if (categoryToEmojis.containsKey(category)) {
                categoryToEmojis[category]!!.add(emoji)
            } else {
                categoryToEmojis[category] = ArrayList()
                categoryToEmojis[category]!!.add(emoji)
            }
        }
        return categoryToEmojis
    }
}
