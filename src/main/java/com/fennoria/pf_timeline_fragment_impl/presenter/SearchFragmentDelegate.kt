/*
 * Wires the search controls in a timeline fragment's layout: the search button, the edit field's
 * listeners and keys, the double-quote toggle, and the animated opening and closing of the search
 * area. onCreateView must run before any other method, because every method reads the lateinit
 * binding it stores. The button and the Enter or IME action both pass the field's text to the
 * caller's startSearchLogic callback. The keyword saved in f.paneInfo.param.searchName decides the
 * starting text, which search area is shown, and whether to show the keyboard or reload.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.databinding.FragmentTimelineBinding
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.SavedSearch

class SearchFragmentDelegate(
    private val f: TimelineFragment
) {
    /**
     * Created lazily, on the first text change or the first outside access.
     */
    val clearUndoButtonPresenter by lazy {
        ClearUndoButtonPresenter(f)
    }
    /**
     * Assigned only by onCreateView; any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentTimelineBinding
    /**
     * This class only clears it. onTextChanged treats a non-null value as a flag that the
     * save/delete button still refers to a selected saved search.
     */
    var mLastSelectedSavedSearch: SavedSearch? = null // 最後に選択した保存済み検索

    private val logger = f.logger

    /**
     * Only a non-empty query is searched, and it is not trimmed, so whitespace-only text still
     * starts a search. An empty field does nothing and leaves the keyboard open.
     */
    fun setupSearchButton(startSearchLogic: (q: String) -> Unit) {
        binding.searchButton.run {
            isVisible = true
            setOnClickListener { v: View ->
                // 検索を開始する
                val activity = f.activity ?: return@setOnClickListener
                val searchEditText = binding.searchEdit
                val q = searchEditText.text.toString()
                if (q.isNotEmpty()) {
                    SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                    startSearchLogic(q)
                }
            }
        }
    }

    fun setupSearchEditListeners(startSearchLogic: (q: String) -> Unit) {
        // With no activity (fragment detached), the field stays in its previous visibility and
        // gets no listeners.
        val activity = f.activity ?: return
        binding.searchEdit.isVisible = true
        setupSearchEditOnTextChanged()
        setupSearchEditOnEditorAction(activity, startSearchLogic)
        setupSearchEditOnFocusChange()
    }

    private fun setupSearchEditOnTextChanged() {
        binding.searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // setText in changeSearchKeyword and treatDoubleQuoteButton also fires this, so those
            // calls also reset the saved-search selection and the undo/clear button.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Resets the button to its save label but disabled, so the old saved search cannot
                // be deleted or re-saved from edited text.
                if (mLastSelectedSavedSearch != null) { // 編集に合わせてボタンも編集状態にする
                    mLastSelectedSavedSearch = null
                    binding.searchSaveDeleteButton.run {
                        setText(R.string.search_save_button)
                        isEnabled = false
                    }
                }
                clearUndoButtonPresenter.undoButtonToClearButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun setupSearchEditOnEditorAction(activity: FragmentActivity, startSearchLogic: (q: String) -> Unit) {
        binding.searchEdit.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // A null event comes from the IME action button. A hardware Enter sends both
                    // DOWN and UP, and only DOWN gets past this check, so the search starts once;
                    // other keys return false for default handling.
                    if (event == null) {
                        logger.d("onEditorAction: enter")
                    } else {
                        val keyCode = event.keyCode
                        val action = event.action
                        if (keyCode == KeyEvent.KEYCODE_ENTER && action == KeyEvent.ACTION_DOWN) {
                            logger.d("onEditorAction: enter")
                        } else {
                            return false
                        }
                    }
                    val searchEditText = binding.searchEdit
                    val q = searchEditText.text.toString()
                    if (q.isNotEmpty()) {
                        SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                        startSearchLogic(q)
                    }
                    // Consumed even when the query is empty, so an empty Enter triggers nothing
                    // else.
                    return true
                }
            }
        )
    }

    private fun setupSearchEditOnFocusChange() {
        // The clear button is shown only while the field has focus.
        binding.searchEdit.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            logger.dd("SearchEdit.onFocusChange[$hasFocus]")
            binding.searchClearButton.run {
                visibility = if (hasFocus) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    private fun hideSoftKeyboard() {
        // Moving focus to the recycler view first makes the field lose focus, which hides the
        // clear button through the focus listener. The keyboard is then hidden 100 ms later on a
        // coroutine launched from f.
        f.mRecyclerViewPresenter.requestFocus()
        f.launch {
            delay(100) // 0.1秒後にキーボードを隠す
            SoftKeyboardUtil.hideSoftKeyboard(
                f.activity,
                f.mRecyclerViewPresenter.mRecyclerView
            )
        }
    }

    /**
     * Example with button height 40: opening sets margin 60 and starts at translationY -60,
     * sliding to 0. Closing uses 1.2 × 40 = 48 and slides from 0 to -48. searchAreaOpened is made
     * visible first so the closing slide can be seen.
     */
    private fun setSearchAreaAnimation(visible: Boolean) {
        val searchAreaOpened = binding.searchAreaOpened
        val searchAreaClosed = binding.searchAreaClosed
        val maximizeSearchAreaButton = binding.maximizeSearchAreaButton
        val minimizeSearchAreaButton = binding.minimizeSearchAreaButton

        searchAreaOpened.visibility = View.VISIBLE
        val y: Float
        val margin = if (visible) {
            // 拡大アニメーション
            y = 0F
            (maximizeSearchAreaButton.height * 1.5).toInt()
        } else {
            // 短縮アニメーション
            y = -1F * (minimizeSearchAreaButton.height * 1.2).toInt()
            (minimizeSearchAreaButton.height * 1.2).toInt()
        }
        logger.dd("animation start, visible[$visible], h[$margin]")
        // A single target value makes the animator start from the property's value when start()
        // runs, so the translationY set just below is the start point.
        val anim = ObjectAnimator.ofFloat(searchAreaOpened, "translationY", y)
        val startY = if (visible) -1F * margin else 0F
        searchAreaOpened.translationY = startY
        if (visible) {
            // When opening, the closed bar disappears at once. When closing, it reappears only in
            // onAnimationEnd.
            searchAreaClosed.visibility = View.GONE
        }
        anim.duration = 300
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                logger.dd("animation end, visible[$visible]")
                // Resets the offset so the next animation and later layouts start from 0,
                // whichever way this one ran.
                searchAreaOpened.translationY = 0f
                if (!visible) {
                    searchAreaClosed.visibility = View.VISIBLE
                }
                searchAreaOpened.visibility = if (visible) View.VISIBLE else View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        anim.start()
    }

    fun setupSearchEditKeysAndInitialText() {
        val searchEdit = binding.searchEdit
        // At the text's edges, LEFT at position 0 or RIGHT with the selection end at the length
        // returns true. This consumes the key so no default handling, such as moving focus out of
        // the field, runs. Elsewhere the cursor moves normally.
        searchEdit.setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val _searchEdit = view as EditText
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    val debugText = "[${_searchEdit.selectionStart},${_searchEdit.selectionEnd}][${_searchEdit.length()}]"
                    logger.d("searchEdit.onKey(LEFT): $debugText")
                    if(_searchEdit.selectionStart == 0) {
                        logger.d("searchEdit.onKey(LEFT): ignore (already left)")
                        true
                    } else {
                        false
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    val debugText = "[${_searchEdit.selectionStart},${_searchEdit.selectionEnd}][${_searchEdit.length()}]"
                    logger.d("searchEdit.onKey(RIGHT): $debugText")
                    if(_searchEdit.selectionEnd == _searchEdit.length()) {
                        logger.d("searchEdit.onKey(RIGHT): ignore (already right)")
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                false
            }
        }

        // 開始時の設定（paneInfo から）
        val queryText = f.paneInfo.param.searchName
        // A non-null but empty searchName still counts as set: the field stays empty and the
        // closed bar is shown.
        if (queryText != null) {
            searchEdit.setText(queryText)
        }
        binding.searchAreaOpened.isVisible = queryText == null
        binding.searchAreaClosed.isVisible = queryText != null
    }

    /**
     * searchName is updated before recreatePaneInfoJson so the regenerated JSON holds the new
     * keyword, and only then is the forced reload fired. The setText here also fires
     * onTextChanged.
     */
    fun changeSearchKeyword(q: String) {
        logger.dd("検索Editに反映する")
        val searchEdit = binding.searchEdit
        searchEdit.setText(q)

        // paneInfo の検索キーワードも変更する
        logger.dd("paneInfo も変更する [${f.paneInfo.param.searchName}] => [$q]")
        f.paneInfo.param.searchName = q
        f.pagerFragmentViewModel.recreatePaneInfoJson()
        f.pagerFragmentViewModel.doForceReloadEvent.call()
    }

    fun hideSoftKeyboardIfKeywordPresents() {
        // Throws ClassCastException if f does not implement SearchTimelineFragmentInterface.
        val timelineFragmentInterface = f as SearchTimelineFragmentInterface
        if (timelineFragmentInterface.searchText.isNullOrEmpty().not()) {
            logger.dd("キーボードを隠す")
            hideSoftKeyboard()
        }
    }

    fun onCreateView(binding: FragmentTimelineBinding) {
        this.binding = binding
    }

    /**
     * requireContext throws if the fragment is not attached.
     */
    fun prepareDoubleQuoteButton() {
        binding.doubleQuoteButton.isVisible = true
        binding.doubleQuoteButton.setImageDrawable(
            TPIcons.doubleQuote.toDrawable(f.requireContext(), IconSize(20))
        )
        binding.doubleQuoteButton.setOnClickListener {
            treatDoubleQuoteButton()
        }
    }

    /**
     * Returns with neither button set up if there is no activity.
     */
    fun setupOpenCloseSearchAreaButton() {
        val activity = f.activity ?: return

        binding.minimizeSearchAreaButton.run {
            setImageDrawable(TPIcons.minimizeButton.toDrawable(activity, IconSize(20)))
            setOnClickListener {
                setSearchAreaAnimation(false)
            }
        }
        binding.maximizeSearchAreaButton.run {
            setImageDrawable(TPIcons.maximizeButton.toDrawable(activity, IconSize(20)))
            setOnClickListener {
                setSearchAreaAnimation(true)
            }
        }
    }

    fun showKeyboardOrStartSearchForSearchActivity() {
        // 検索済みか、まだか
        val searchKeyword = f.paneInfo.param.searchName
        // A null or empty saved keyword focuses the field and shows the IME after 200 ms, if an
        // activity is still present then. Otherwise the keyboard is hidden and doReload runs after
        // 100 ms.
        if (searchKeyword.isNullOrEmpty()) {
            // keyword 未検索 => IME自動表示
            logger.dd("IME自動表示")
            val _searchEdit = binding.searchEdit
            _searchEdit.requestFocus()

            f.launch {
                delay(200) // 0.2秒後に IME 表示する
                val activity = f.activity ?: return@launch
                SoftKeyboardUtil.showSoftKeyboard(activity, _searchEdit)
            }
        } else {
            // keyword 検索済み => 検索を開始する
            hideSoftKeyboard() // キーボードを隠す
            f.launch {
                delay(100) // 0.1秒後に検索開始
                if (searchKeyword.isNotEmpty()) {
                    logger.dd("検索開始")
                    f.doReload()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun treatDoubleQuoteButton() {
        val searchEdit = binding.searchEdit
        val q = searchEdit.text.toString()
        val currentPosition = searchEdit.selectionStart
        if (q.startsWith("\"") && q.endsWith("\"")) {
            searchEdit.setText(q.removePrefix("\"").removeSuffix("\""))
        } else {
            searchEdit.setText("\"$q\"")
            // selectionStart is -1 when the field has no selection, so no cursor is placed then.
            if (currentPosition != -1) {
                searchEdit.setSelection(currentPosition + 1)
            }
        }
    }
}
