/*
 * Shows one tab of a custom emoji picker (history, main or new) as a RecyclerView of row render
 * items that live in the activity-scoped view model. Setup follows the lifecycle: onAttach reads
 * the tab type from the arguments, onCreateView inflates the binding and swipe-refresh, and
 * onViewCreated subscribes to view-model events. onStart then schedules doResumeLogic, which
 * builds the adapter when needed and restores the scroll position; onStop drops the adapter so the
 * next start rebuilds it. Row clicks either select an emoji or add it to the deck, long clicks
 * open a property dialog, and drag callbacks go to EmojiDragPresenter and the view model's
 * dragging flag, which only the History tab observes.
 */
package com.fennoria.custom_emoji_picker

import com.fennoria.core.C
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.util.SharedEmojiUtil
import com.fennoria.custom_emoji_picker.adapter.CustomEmojiPickerAdapter
import com.fennoria.custom_emoji_picker.adapter.CustomEmojiPickerAdapterConfig
import com.fennoria.custom_emoji_picker.adapter.CustomEmojiPickerRenderer
import com.fennoria.custom_emoji_picker.adapter.RowRenderItem
import com.fennoria.custom_emoji_picker.databinding.FragmentCustomEmojiPickerBinding
import com.fennoria.custom_emoji_picker.model.EmojiCategory
import com.fennoria.custom_emoji_picker.presenter.ShowDeckEmojiMenuDialogPresenter
import com.fennoria.custom_emoji_picker.presenter.ShowEmojiPropertyDialogPresenter
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Implements OnRefreshListener so that the swipe-refresh layout calls onRefresh on this fragment.
 */
class CustomEmojiPickerFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * The value strings are what newInstance stores under the "FragmentType" argument, and
     * onAttach maps them back by comparing value.
     */
    enum class FragmentType(val value: String) {
        History("history"),
        Main("main"),
        New("new"),
        ;
    }

    /**
     * A vertical LinearLayoutManager whose scrolling can be switched off; the History tab's
     * dragging observer sets the flag to false while an emoji is dragged, so the list does not
     * move under the finger.
     */
    class CustomLayoutManager(context: Context) : LinearLayoutManager(context) {
        var canScrollVertically = true

        override fun canScrollVertically(): Boolean {
            return canScrollVertically
        }
    }

    /**
     * Filled from the "EMOJI_KEY" argument in onAttach; it is null if that key is missing from the
     * arguments.
     */
    private var mEmojiKey: String? = ""

    /**
     * Null before the first doResumeLogic and again after onStop; every handler that uses it
     * checks for null and returns instead of acting.
     */
    private var mAdapter: CustomEmojiPickerAdapter? = null
    private var mFragmentType: FragmentType = FragmentType.Main
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set to true in onStop and back to false in onStart before the delayed resume coroutine reads
     * it.
     */
    private var mStopped = false
    internal val logger = MyLogger("[EmojiPickerFragment]: ")

    /**
     * Shared with the hosting activity and its other tabs; the factory uses the activity as the
     * saved-state owner, so state is kept per activity and not per fragment.
     */
    private val activityViewModel: CustomEmojiPickerActivityViewModel by activityViewModels {
        SavedStateViewModelFactory(requireActivity().application, requireActivity())
    }

    /**
     * Scroll position and pixel offset: restored from the saved bundle in onCreate, captured again
     * in onSaveInstanceState and applied in doResumeLogic.
     */
    private var si = RecyclerViewScrollInfoHelper.ScrollInfo()

    /**
     * Needs mRecyclerView from onCreateView. It wires the adapter callbacks to this fragment and
     * the view model, picks the render-item list for this tab and installs a fresh layout manager,
     * so canScrollVertically starts out true again.
     */
    private fun createAdapter(activity: FragmentActivity) {
        logger.dd { "start" }
        val config = CustomEmojiPickerAdapterConfig()
        // The drag callbacks build a new EmojiDragPresenter on each call from binding, so they
        // must only fire while the view exists, because binding throws otherwise.
        config.onRowClickListeners = CustomEmojiPickerAdapterConfig.OnRowClickListeners(
            onClick = { renderItem: RowRenderItem, position: Int, selectedIndex: Int ->
                onRowClick(renderItem, position, selectedIndex)
            },
            onLongClick = { renderItem: RowRenderItem, position: Int, selectedIndex: Int ->
                onRowLongClick(renderItem, position, selectedIndex)
            },
            onToggleCategory = { renderItem: RowRenderItem, row: Int ->
                onRowCategoryToggle(renderItem, row)
            },
            isDeckEditMode = {
                activityViewModel.isDeckEditMode.value == true
            },
            toggleDeckEditMode = {
                activityViewModel.toggleDeckEditMode()
            },
            onDragStart = { emojiWithSize: RowRenderItem.EmojiWithSize ->
                onDragStart(emojiWithSize)
            },
            onDragging = { x: Int, y: Int, size: Int ->
                EmojiDragPresenter(this, activityViewModel, binding).moveFloatingEmojiImageView(x, y, size)
            },
            onDeckEmojiDropTo = { x: Int, y: Int, row: Int, deckItemEmojiRowIndex: Int ->
                EmojiDragPresenter(this, activityViewModel, binding).onDeckEmojiDropTo(x, y, row, deckItemEmojiRowIndex)
            },
            onDragEnd = {
                onDragEnd()
            },
        )

        // Despite the variable name, this holds the list for whichever tab this fragment shows.
        val historyRenderItems = when (mFragmentType) {
            FragmentType.History -> activityViewModel.historyRenderItems
            FragmentType.Main -> activityViewModel.mainRenderItems
            FragmentType.New -> activityViewModel.newRenderItems
        }
        val renderer = CustomEmojiPickerRenderer(
            mActivity = activity,
            items = historyRenderItems,
            config = config,
            logger = logger,
        )

        mAdapter = CustomEmojiPickerAdapter(renderer)

        val layoutManager = CustomLayoutManager(activity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        mRecyclerView.layoutManager = layoutManager
        // Setting this to false lets the RecyclerView's own size follow changes in the adapter
        // contents.
        mRecyclerView.setHasFixedSize(false)
        mRecyclerView.adapter = mAdapter
    }

    /**
     * Ignores the renderItem it is passed and reads the row again from the adapter's items at
     * position.
     */
    private fun onRowClick(renderItem: RowRenderItem, position: Int, selectedIndex: Int) {
        val adapter = mAdapter
        if (adapter == null) {
            logger.e("adapter is null")
            return
        }
        val item = adapter.items[position]
        onRecyclerViewItemClickLogic(item, selectedIndex, position)
    }

    private fun onRowLongClick(renderItem: RowRenderItem, row: Int, selectedIndex: Int): Boolean {
        val adapter = mAdapter
        if (adapter == null) {
            logger.e("adapter is null")
            return false
        }
        // An index past the end returns false, so the long press is reported as not consumed.
        if (row >= adapter.items.size) {
            logger.e("out of index[$row]")
            return false
        }
        val item = adapter.items[row]
        return onRecyclerViewItemLongClickLogic(item, row, selectedIndex)
    }

    /**
     * Flips a category's open or closed state, persists it per instance, and redraws only that
     * category's rows.
     */
    private fun onRowCategoryToggle(renderItem: RowRenderItem, row: Int) {
        val category = renderItem.category
        val closed = renderItem.closed
        logger.dd { "target category: $category, closed=$closed" }
        // A null closed value marks a row that cannot be toggled, so nothing changes.
        if (closed == null) return

        val adapter = mAdapter
        if (adapter == null) {
            logger.e("adapter is null")
            return
        }

        // adapter 内の category 行を全て同じ状態にする（今までの view holder を使うので）
        renderItem.closed = !closed
        for (rri in adapter.items) {
            if (rri.category == category) {
                rri.closed = renderItem.closed
            }
        }

        // save data
        val closedCategories = activityViewModel.mClosedCategoryRepository.load(activityViewModel.mInstanceName)
        // The closed set is saved as a comma-joined string of category raw values. Example: with
        // {a} loaded, closing b saves "a,b", and then opening a saves "b".
        val newClosedCategories = closedCategories.toMutableSet()
        // The test uses the old value: !closed means the category was open and has just been
        // closed, so its raw value is added.
        if (!closed) {
            newClosedCategories += category.rawValue
        } else {
            newClosedCategories -= category.rawValue
        }
        logger.dd { "closedCategories: [${closedCategories.joinToString(",")}] -> [${newClosedCategories.joinToString(",")}]" }
        activityViewModel.mClosedCategoryRepository.save(activityViewModel.mInstanceName, newClosedCategories.joinToString(","))

        // notify
        notifyToCategory(category)
    }

    /**
     * Stores the emoji before raising the flag, so the History observer of
     * isDeckEditModeAndDragging finds it when it starts the floating view.
     */
    private fun onDragStart(emojiWithSize: RowRenderItem.EmojiWithSize) {
        logger.dd { "onDragStart: ${activityViewModel.isDeckEditMode.value}" }
        activityViewModel.draggingEmojiWithSize = emojiWithSize
        activityViewModel.isDeckEditModeAndDragging.call(true)
    }

    private fun onDragEnd() {
        logger.dd { "onDragEnd: ${activityViewModel.isDeckEditMode.value}" }
        activityViewModel.isDeckEditModeAndDragging.call(false)
    }

    companion object {
        /**
         * Puts the tab type and emoji key in the arguments under the same keys that onAttach reads
         * back.
         */
        fun newInstance(
            fragmentType: FragmentType,
            emojiKey: String,
        ): CustomEmojiPickerFragment {
            val fragment = CustomEmojiPickerFragment()
            val bundle = Bundle()
            bundle.putString("FragmentType", fragmentType.value)
            bundle.putString("EMOJI_KEY", emojiKey)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Runs in the view's lifecycle scope, so it is cancelled when the view is destroyed. After
     * deleting, it reopens the property dialog on a nearby emoji. Example: five emojis and index 4
     * deleted leaves four, coerceIn(0, 3) gives 3, and the dialog shows the new last one. If the
     * history list is missing or empty, no dialog opens.
     */
    private fun doDeleteEmojiInHistory(emoji: TPEmoji, selectedIndex: Int) {
        val model = activityViewModel

        // 削除
        viewLifecycleOwner.lifecycleScope.launch {
            model.deleteEmojiInHistory(emoji)

            // 絵文字削除したので情報が変わってしまったので再取得して表示に反映
            val latestEmojis = model.filteredCategoryToEmojis[EmojiCategory.history] ?: return@launch
            logger.dd { "selectedIndex[$selectedIndex] emojis.size[${latestEmojis.size}]" }
            if (latestEmojis.isNotEmpty()) {
                val newPosition = selectedIndex.coerceIn(0, latestEmojis.size - 1)
                showEmojiPropertyDialog(newPosition, latestEmojis, EmojiCategory.history)
            }
        }
    }

    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding: FragmentCustomEmojiPickerBinding
        get() = _binding!!

    private var _binding: FragmentCustomEmojiPickerBinding? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Requires the arguments to be set, as newInstance does; without them the !! throws.
        val args = arguments!!
        val argFragmentType = args.getString("FragmentType", FragmentType.Main.value)
        // A type string that matches no entry falls back to Main.
        mFragmentType = FragmentType.entries.firstOrNull { it.value == argFragmentType } ?: FragmentType.Main
        mEmojiKey = args.getString("EMOJI_KEY")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd { "start: history[$mFragmentType]" }

        // Only a recreated fragment has a bundle; otherwise si keeps its default value, which is
        // position zero.
        if (savedInstanceState != null) {
            logger.dd { "再生成なのでデータを取得する" }
            logger.dd { "取得前 si[${si.pos}, ${si.y}]" }
            si.restoreFromBundle(savedInstanceState)
            logger.dd { "取得後 si[${si.pos}, ${si.y}]" }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("!!", getLogDumpText())

        // View Binding
        _binding = FragmentCustomEmojiPickerBinding.inflate(inflater, container, false)

        // setup views
        mRecyclerView = binding.list
        mSwipeRefreshLayout = binding.refresh
        // Pull-to-refresh is enabled on the New tab only.
        mSwipeRefreshLayout.isEnabled = (mFragmentType == FragmentType.New)
        mSwipeRefreshLayout.setColorSchemeResources(com.fennoria.shared_core.R.color.material_green, com.fennoria.shared_core.R.color.material_red, com.fennoria.shared_core.R.color.material_blue, com.fennoria.shared_core.R.color.material_yellow)
        // The trigger distance comes from config in dip and is converted to pixels for this
        // device.
        mSwipeRefreshLayout.setDistanceToTriggerSync(TkUtil.dipToPixel(activity, TPConfig.swipeRefreshTriggerDistanceDip.value.toInt()))
        mSwipeRefreshLayout.setOnRefreshListener(this)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to viewLifecycleOwner, so they are registered again for each new
        // view and removed when the view is destroyed.
        setViewModelEvents()
    }

    override fun onDestroy() {
        logger.dd("!!", getLogDumpText())
        // mRecyclerView is the lateinit set in onCreateView; this clears any scroll listeners
        // attached to it.
        mRecyclerView.clearOnScrollListeners()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // View Binding
        super.onDestroyView()
        logger.dd("!!", getLogDumpText())
        // Drops the view binding; after this the binding getter throws until the next
        // onCreateView.
        _binding = null
    }

    override fun onRefresh() {
        // The progress dialog is turned off because the spinner is driven by the pullToRefreshing
        // observer in setViewModelEvents.
        activityViewModel.loadCustomEmojis(requireContext(), forceReload = true, showProgressDialog = false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // データを取得する
        si = RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerView)

        // save
        logger.dd("!!", getLogDumpText())
        si.saveToBundle(outState)
    }

    override fun onStart() {
        logger.dd("!!", "------------------------------ " + getLogDumpText() + ", stopped[" + mStopped + "] ")
        mStopped = false
        // Runs doResumeLogic 10 ms later on the view lifecycle scope, passing mStopped as it
        // stands when the coroutine runs.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(10L)
            doResumeLogic(mStopped)
        }
        super.onStart()
    }

    /**
     * Needs an attached activity. It reuses or creates the adapter, then reapplies the saved
     * scroll position and logs elapsed times.
     */
    private fun doResumeLogic(stopped: Boolean) {
        val start = System.currentTimeMillis()
        val activity = activity
        if (activity == null) {
            logger.ww("activity is null")
            return
        }

        logger.dd("!!", "------------------------------" + getLogDumpText() + " resume[" + stopped + "]")

        // stop からの復帰でアダプタが差し替わっている場合のみ再生成する
        if (mAdapter != null &&
            (!stopped || mRecyclerView.adapter == mAdapter)
        ) {
            logger.dd { "no need to create adapter sameAdapter[${mRecyclerView.adapter == mAdapter}]" }
        } else {
            // create adapter etc.
            createAdapter(activity)
        }

        // restore scroll position
        RecyclerViewScrollInfoHelper(logger).scrollToPositionWithOffset(mRecyclerView, si)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", start)
    }

    /**
     * Nulling the adapter here makes doResumeLogic build a new one on the next start.
     */
    override fun onStop() {
        super.onStop()
        logger.dd("!!", getLogDumpText())
        mStopped = true
        mAdapter = null
        logger.dd("!!", "============================== done")
    }

    /**
     * 絵文字のJSONをダンプする（デバッグ用）
     *
     * @param emoji 絵文字
     */
    private fun dumpJsonOfEmojiForDebug(emoji: TPEmoji) {
        // Only Mastodon and Misskey support the dump; every other service type throws
        // IllegalStateException through error().
        val serviceType = activityViewModel.mServiceType
        when (serviceType) {
            ServiceType.Mastodon, ServiceType.Misskey -> SharedEmojiUtil.dumpEmojiJson(requireContext(), emoji.shortcode, serviceType, activityViewModel.mInstanceName, logger)
            ServiceType.Twitter, ServiceType.Bluesky, ServiceType.Taittsuu -> error("invalid service type($serviceType)")
        }
    }

    private fun getLogDumpText(): String {
        return "[${System.currentTimeMillis() - C.sStartedAt}ms], type[$mFragmentType]"
    }

    /**
     * Returns null for a row with no emojis. An index past the end falls back to the last emoji:
     * with three emojis, selectedIndex 5 gives the third.
     */
    private fun getTargetEmoji(rri: RowRenderItem, selectedIndex: Int): TPEmoji? {
        if (rri.emojiWithSizes.isEmpty()) return null
        return if (selectedIndex < rri.emojiWithSizes.size) {
            rri.emojiWithSizes[selectedIndex].emoji
        } else {
            logger.e("out of index[$selectedIndex]")
            rri.emojiWithSizes.last().emoji // 末尾要素をfallback値として使う
        }
    }

    /**
     * Does nothing once the view is gone, so update events arriving after onDestroyView are
     * ignored.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun notifyDataSetChanged() {
        if (_binding == null) {
            return
        }

        logger.dd { "do notify [$mFragmentType] [${mAdapter?.itemCount}]" }
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Rebinds each row whose category matches with notifyItemChanged instead of refreshing the
     * whole list; does nothing when there is no adapter.
     */
    private fun notifyToCategory(category: EmojiCategory) {
        val adapter = mAdapter ?: return
        val items = adapter.items
        items.forEachIndexed { index, it ->
            if (it.category == category) {
                adapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * 絵文字選択処理
     *
     * @param renderItem クリックされた行
     * @param selectedIndex 行内の絵文字の位置
     * @param rowPosition 行の位置
     */
    private fun onRecyclerViewItemClickLogic(renderItem: RowRenderItem, selectedIndex: Int, rowPosition: Int) {
        logger.ii("▼clicked: $selectedIndex, $rowPosition: $renderItem")
        val emoji = getTargetEmoji(renderItem, selectedIndex) ?: return
        logger.ii("selected: $emoji")

        // 選択処理
        if (activityViewModel.isDeckEditMode.value == true) {
            activityViewModel.addEmojiToDeck(emoji)

            mAdapter?.notifyItemChanged(rowPosition)
        } else {
            val customEmojiPickerActivity = activity as? CustomEmojiPickerActivity
            customEmojiPickerActivity?.onEmojiSelected(emoji)
        }
    }

    /**
     * Returns true on every path, including errors, so the long press is always consumed once it
     * gets here.
     */
    private fun onRecyclerViewItemLongClickLogic(renderItem: RowRenderItem, rowPosition: Int, selectedIndex: Int): Boolean {
        logger.ii("▼longClicked: $rowPosition, $selectedIndex: $renderItem")
        val categoryToEmojis = activityViewModel.filteredCategoryToEmojis
        logger.dd { "category[${renderItem.category}]" }
        val emojis = categoryToEmojis[renderItem.category] ?: run {
            logger.ee("emoji not found. category[${renderItem.category}]")
            return true
        }

        // 対象となるEmojiを取得
        val emoji = if (selectedIndex < renderItem.emojiWithSizes.size) {
            renderItem.emojiWithSizes[selectedIndex].emoji
        } else {
            logger.e("out of index[$selectedIndex]")
            return true
        }

        // indexOf gives -1 when the emoji is not in the category list, and coercing to 0 opens the
        // dialog on the first emoji.
        val emojiPosition = emojis.indexOf(emoji).coerceAtLeast(0)

        // Deck絵文字の場合、メニュー選択ダイアログを表示する
        if (renderItem.category == EmojiCategory.deck) {
            ShowDeckEmojiMenuDialogPresenter(this, activityViewModel).showDeckEmojiMenu(emoji) {
                showEmojiPropertyDialog(emojiPosition, emojis, renderItem.category)
            }
            return true
        }

        showEmojiPropertyDialog(emojiPosition, emojis, renderItem.category)
        return true
    }

    private fun setViewModelEvents() {
        logger.dd { "start: type[$mFragmentType]" }
        // Each tab refreshes fully only on its own update event.
        when (mFragmentType) {
            FragmentType.History -> {
                activityViewModel.historyTabUpdatedEvent.observe(viewLifecycleOwner) {
                    logger.dd { "historyTabUpdatedEvent" }
                    notifyDataSetChanged()
                }
            }

            FragmentType.Main -> {
                activityViewModel.customEmojiTabUpdatedEvent.observe(viewLifecycleOwner) {
                    logger.dd { "customEmojiTabUpdatedEvent" }
                    notifyDataSetChanged()
                }
            }

            FragmentType.New -> {
                activityViewModel.newEmojiTabUpdatedEvent.observe(viewLifecycleOwner) {
                    logger.dd { "newEmojiTabUpdatedEvent" }
                    notifyDataSetChanged()
                }
            }
        }

        // Only the New tab has pull-to-refresh, so only it tracks the refreshing state.
        if (mFragmentType == FragmentType.New) {
            activityViewModel.pullToRefreshing.observe(viewLifecycleOwner, name = mFragmentType.value) {
                logger.dd { "pullToRefreshing: $it" }
                mSwipeRefreshLayout.isRefreshing = it
            }
        }

        // The History tab holds the deck rows, so on an edit-mode change it rebinds only the
        // deckRenderItem and deck categories and also handles dragging. Main and New refresh
        // everything instead. Each tab passes its own observer name.
        when (mFragmentType) {
            FragmentType.History -> {
                activityViewModel.isDeckEditMode.observe(viewLifecycleOwner, name = FragmentType.History.value) {
                    logger.dd { "isDeckEditMode: $it" }
                    notifyToCategory(EmojiCategory.deckRenderItem)
                    notifyToCategory(EmojiCategory.deck)
                }
                activityViewModel.isDeckEditModeAndDragging.observe(viewLifecycleOwner, name = FragmentType.History.value) {
                    logger.dd { "isDeckEditModeAndDragging: $it" }

                    // RecyclerView を固定する
                    (mRecyclerView.layoutManager as CustomLayoutManager).canScrollVertically = !it

                    // FloatingEmojiImageView の表示状態を制御する（ドラッグ中フラグで制御できる）
                    val draggingEmojiWithSize = activityViewModel.draggingEmojiWithSize
                    // The floating emoji starts only while dragging with an emoji stored by
                    // onDragStart; every other case stops it.
                    if (it && draggingEmojiWithSize != null) {
                        EmojiDragPresenter(this, activityViewModel, binding).startDragging(draggingEmojiWithSize)
                    } else {
                        EmojiDragPresenter(this, activityViewModel, binding).stopDragging()
                    }
                }
            }

            FragmentType.Main -> {
                activityViewModel.isDeckEditMode.observe(viewLifecycleOwner, name = "Custom") {
                    logger.dd { "isDeckEditMode: $it" }
                    notifyDataSetChanged()
                }
            }

            FragmentType.New -> {
                activityViewModel.isDeckEditMode.observe(viewLifecycleOwner, name = "New") {
                    logger.dd { "isDeckEditMode: $it" }
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Opens the property dialog on emojis at emojiPosition. A delete action is offered only for
     * the history category in the History tab, and it deletes emojis[position] and then reopens
     * the dialog.
     */
    fun showEmojiPropertyDialog(
        emojiPosition: Int,
        emojis: ArrayList<TPEmoji>,
        category: EmojiCategory,
    ) {
        // 履歴削除ボタン方針を確定
        val onDelete: ((position: Int) -> Unit)? = if (mFragmentType == FragmentType.History && category == EmojiCategory.history) {
            { position: Int ->
                val emoji = emojis[position]
                doDeleteEmojiInHistory(emoji, position)
            }
        } else {
            null
        }

        val onDump = { emoji: TPEmoji ->
            dumpJsonOfEmojiForDebug(emoji)
        }

        // Pinned state is a lookup of the shortcode in the deck repository, and toggling it goes
        // through the view model.
        val pinnedStateProvider = object : ShowEmojiPropertyDialogPresenter.PinnedStateProvider {
            override fun isPinned(shortcode: String): Boolean {
                return activityViewModel.mDeckRepository.shortcodes.contains(shortcode)
            }

            override fun togglePinned(shortcode: String) {
                activityViewModel.togglePinned(shortcode)
            }
        }

        ShowEmojiPropertyDialogPresenter(requireActivity(), logger).showEmojiProperty(
            emojiPosition,
            emojis,
            onDelete,
            pinnedStateProvider,
            onDump,
        )
    }
}
