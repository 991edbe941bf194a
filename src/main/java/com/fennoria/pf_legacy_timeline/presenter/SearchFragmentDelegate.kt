/*
 * Runs the search area of a timeline fragment: the search box, its buttons, the sliding open/close
 * panel and the keyboard. onCreateView must run first because every other method reads the
 * lateinit binding. The setup methods attach listeners that pass non-empty search text to a
 * startSearchLogic callback supplied by the caller. Any text change clears the saved-search
 * selection held in two public fields and turns the undo button back into a clear button. A
 * keyword set from outside is written into the fragment's paneInfo, and a forced reload follows;
 * keyboard show and hide are delayed in coroutines launched on the fragment.
 */
package com.fennoria.pf_legacy_timeline.presenter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_legacy_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchFragmentDelegate(private val f: LegacyTimelineFragment) {
    /**
     * Set only by onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentTimelineBinding
    /**
     * Created on first use, which is usually the first text change in the search box.
     */
    val clearUndoButtonPresenter: ClearUndoButtonPresenter by lazy { ClearUndoButtonPresenter(f) }

    private val logger: MyLogger = f.logger

    // 保存済み検索ボタン用
    var mLastSelectedSavedSearchId: Long? = null
    /**
     * The TextWatcher treats a non-null name as "a saved search is selected": only then does it
     * clear both fields and reset the save/delete button.
     */
    var mLastSelectedSavedSearchName: String? = null

    /**
     * Slides the opened panel vertically for 300 ms. When opening, the closed panel is hidden at
     * once and the opened panel moves from -targetH to 0. When closing, the opened panel moves
     * from 0 to -targetH, and the panels swap visibility only when the animation ends.
     */
    private fun setSearchAreaAnimation(visible: Boolean) {
        val searchAreaOpened = binding.searchAreaOpened
        val searchAreaClosed = binding.searchAreaClosed
        val maximizeButton = binding.maximizeSearchAreaButton
        val minimizeButton = binding.minimizeSearchAreaButton

        // The opened panel has to be visible in both directions, or the slide could not be seen.
        searchAreaOpened.visibility = View.VISIBLE

        // アニメーションさせるViewとY移動量を決定
        //  TODO ちゃんと計算
        val targetH = if (visible) {
            // A maximize button 40 px tall gives 60.0, and toInt makes it 60.
            maximizeButton.height.toDouble() * 1.5
        } else {
            // A minimize button 40 px tall gives 48.0, so the offset is 48.
            minimizeButton.height.toDouble() * 1.2
        }.toInt()

        logger.dd { "animation start, visible[$visible], h[$targetH]" }

        // アニメーション用プロパティアニメータ作成
        val propertyValuesHolder =
            ObjectAnimator.ofFloat(searchAreaOpened, "translationY", if (visible) 0f else -targetH.toFloat())

        // アニメーション開始状態をセット
        searchAreaOpened.translationY = if (visible) -targetH.toFloat() else 0f

        // 即時に見せるViewを切り替える
        if (visible) {
            //  今は opened を時間をかけて表示中、まだ closed が残っているので不要な方を消しておく
            searchAreaClosed.visibility = View.GONE
        }

        // 実行
        propertyValuesHolder.duration = 300
        // Only the end callback does any work. It puts translationY back to 0 and sets the final
        // visibility of both panels.
        propertyValuesHolder.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                logger.dd { "animation end, visible[$visible]" }
                //  終了したので移動量は不要、最終的な場所へ戻しておく
                searchAreaOpened.translationY = 0f

                // 即時に見せるViewを切り替える
                if (!visible) {
                    //  今は opened を非表示にした後なので closed による表示を有効にしておく
                    searchAreaClosed.visibility = View.VISIBLE
                }
                searchAreaOpened.visibility = if (visible) View.VISIBLE else View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })

        propertyValuesHolder.start()
    }

    /**
     * Focus moves to the recycler view first, so the search box loses focus. The keyboard is then
     * hidden 100 ms later, off the current call stack.
     */
    private fun hideSoftKeyboard() {
        f.mRecyclerViewPresenter.requestFocus()
        f.launch {
            delay(100L)
            SoftKeyboardUtil.hideSoftKeyboard(f.activity, f.mRecyclerViewPresenter.mRecyclerView)
        }
    }

    /**
     * Calling setText fires the TextWatcher in setupSearchEditListeners, so a saved-search
     * selection is cleared here too.
     */
    fun changeSearchKeyword(queryText: String?) {
        logger.dd { "検索Editに反映する" }
        binding.searchEdit.setText(queryText)

        logger.dd { "paneInfo も変更する [${f.paneInfo.param.searchName}] => [$queryText]" }
        // This must come before recreatePaneInfoJson so the rebuilt JSON holds the new keyword.
        f.paneInfo.param.searchName = queryText
        f.pagerFragmentViewModel.recreatePaneInfoJson()
        f.pagerFragmentViewModel.doForceReloadEvent.call()
    }

    fun hideSoftKeyboardIfKeywordPresents() {
        // The cast throws ClassCastException if the fragment does not implement
        // SearchTimelineFragmentInterface. A null or empty text leaves the keyboard alone.
        val searchText = (f as SearchTimelineFragmentInterface).searchText
        if (!searchText.isNullOrEmpty()) {
            logger.dd { "キーボードを隠す" }
            hideSoftKeyboard()
        }
    }

    /**
     * Must be called before any other method of this class.
     */
    fun onCreateView(binding: FragmentTimelineBinding) {
        this.binding = binding
    }



    fun prepareDoubleQuoteButton() {
        binding.doubleQuoteButton.visibility = View.VISIBLE
        binding.doubleQuoteButton.setImageDrawable(
            TPIcons.doubleQuote.toDrawable(f.requireContext(), IconSize(20))
        )
        binding.doubleQuoteButton.setOnClickListener {
            treatDoubleQuoteButton()
        }
    }

    /**
     * If the fragment has no activity, neither button gets an icon or a click listener.
     */
    fun setupOpenCloseSearchAreaButton() {
        val activity = f.activity ?: return

        // 検索エリア 閉じるボタン
        binding.minimizeSearchAreaButton.setImageDrawable(
            TPIcons.minimizeButton.toDrawable(activity, IconSize(20))
        )
        binding.minimizeSearchAreaButton.setOnClickListener {
            setSearchAreaAnimation(false)
        }

        // 検索エリア 開くボタン
        binding.maximizeSearchAreaButton.setImageDrawable(
            TPIcons.maximizeButton.toDrawable(activity, IconSize(20))
        )
        binding.maximizeSearchAreaButton.setOnClickListener {
            setSearchAreaAnimation(true)
        }
    }

    /**
     * The activity is checked when the button is clicked, not when it is set up. Empty text is
     * ignored and the keyboard stays open.
     */
    fun setupSearchButton(startSearchLogic: (String) -> Unit) {
        // 検索ボタンを設定
        binding.searchButton.visibility = View.VISIBLE
        binding.searchButton.setOnClickListener { v ->
            val activity = f.activity ?: return@setOnClickListener
            val text = binding.searchEdit.text.toString()
            if (text.isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, v)

                startSearchLogic(text)
            }
        }
    }

    fun setupSearchEditListeners(startSearchLogic: (String) -> Unit) {
        // When the fragment has no activity, none of the listeners are attached and the visibility
        // is not changed.
        val activity = f.activity ?: return

        // 検索Edit：文字列入力時の処理変更
        binding.searchEdit.apply {

            visibility = View.VISIBLE

            // 文字列が変化したら保存済み検索の選択を解除し、Undoボタンをクリアボタンに戻す
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // This runs on every change, including programmatic setText calls such as the one
                // in changeSearchKeyword.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // 保存済み検索名を削除
                    mLastSelectedSavedSearchName?.let {
                        mLastSelectedSavedSearchName = null
                        mLastSelectedSavedSearchId = null

                        binding.searchSaveDeleteButton.setText(R.string.search_save_button)
                        binding.searchSaveDeleteButton.isEnabled = false
                    }
                    clearUndoButtonPresenter.undoButtonToClearButton()
                }

                override fun afterTextChanged(s: Editable) {}
            })

            // A null event means an IME action, such as the soft keyboard's search key. Enter
            // key-down also runs the search. The event is consumed even when the text is empty,
            // but Enter key-up returns false.
            setOnEditorActionListener { v, _, event ->
                if (event == null || event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                    logger.d("onEditorAction: enter")
                    // This local shadows the EditText's text property for the rest of the block.
                    val text = text.toString()
                    if (text.isNotEmpty()) {
                        SoftKeyboardUtil.hideSoftKeyboard(activity, v)

                        startSearchLogic(text)
                    }
                    true
                } else
                    false
            }

            // フォーカスで検索クリアボタンの表示非表示を変える
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                logger.dd { "SearchEdit.onFocusChange[$hasFocus]" }
                // The clear button is shown only while the search box has focus.
                binding.searchClearButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }
    }

    fun setupSearchEditKeysAndInitialText() {
        // 検索Edit：初期文字列設定と左右キーの既定動作無効化
        binding.searchEdit.run {
            // 左端での左キー、右端での右キーは処理済みとして扱う
            setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Example: with text "abc" and the cursor at 3, RIGHT is swallowed. With the
                    // cursor at 1, it falls through to false, so the EditText moves the cursor as
                    // usual.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            val et = v as EditText
                            logger.d("searchEdit.onKey(LEFT): [${et.selectionStart},${et.selectionEnd}][${et.length()}]")
                            if (et.selectionStart == 0) {
                                logger.d("searchEdit.onKey(LEFT): ignore (already left)")
                                return@setOnKeyListener true // 処理済み
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            val et = v as EditText
                            logger.d("searchEdit.onKey(RIGHT): [${et.selectionStart},${et.selectionEnd}][${et.length()}]")
                            if (et.selectionEnd == et.length()) {
                                logger.d("searchEdit.onKey(RIGHT): ignore (already right)")
                                return@setOnKeyListener true // 処理済み
                            }
                        }
                    }
                }
                false
            }

            // 引数から復元する
            val searchName = f.paneInfo.param.searchName
            // Only a non-null name is put back. Otherwise the box keeps whatever text it already
            // had.
            searchName?.let {
                setText(it)
            }

            // 検索名があれば検索エリアを閉じた状態にする
            val searching = searchName != null
            binding.searchAreaOpened.visibility = if (searching) View.GONE else View.VISIBLE
            binding.searchAreaClosed.visibility = if (searching) View.VISIBLE else View.GONE
        }
    }

    fun showKeyboardOrStartSearchForSearchActivity() {
        // <検索Activityから入ってきたとき>
        //  ＞ 検索文字列あり
        //    ＞ キーボード隠す
        //    ＞ 検索開始
        //  ＞ 検索文字列なし
        //    ＞ IME自動表示
        val searchName = f.paneInfo.param.searchName ?: ""
        // hideSoftKeyboard has its own 100 ms delay, so the reload runs about 100 ms after this
        // call.
        if (searchName.isNotEmpty()) {
            hideSoftKeyboard()
            // 少し待ってから検索開始
            f.launch {
                delay(100L) // キーボードが隠れるのを待つ
                if (searchName.isNotEmpty()) {
                    logger.dd { "検索開始" }
                    f.doReload()
                }
            }
        } else {
            logger.dd { "IME自動表示" }
            // フォーカスを当ててから少し待ってキーボードを表示する
            val edit = binding.searchEdit
            // Focus is taken right away, but showing the keyboard waits 200 ms. It is skipped if
            // the fragment has lost its activity by then.
            edit.requestFocus()
            f.launch {
                delay(200)
                val activity = f.activity ?: return@launch
                SoftKeyboardUtil.showSoftKeyboard(activity, edit)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun treatDoubleQuoteButton() {
        val edit = binding.searchEdit
        val editText = edit.text.toString()
        val start = edit.selectionStart
        val end = edit.selectionEnd
        logger.dd { "start[$start], end[$end]" }
        // selectionStart and selectionEnd are -1 when there is no selection, and start == end is a
        // bare caret. Either way the whole text is toggled instead of a range.
        val selectedString = if (start == -1 || end == -1 || start == end) {
            // 未選択なら全体を対象にとる

            if (editText.startsWith("\"") && editText.endsWith("\"")) {
                // "hoge" なら hoge にする
                edit.setText(editText.removePrefix("\"").removeSuffix("\""))

                // Example: `"abc"` becomes `abc`.
                return
            } else {
                // 単に ""で囲う
                edit.setText("\"$editText\"")

                // カーソル位置を1文字ぶん後ろにずらす
                if (start != -1) {
                    // Example: `abc` with the caret at 1 becomes `"abc"` with the caret at 2. The
                    // shift keeps the caret on the same character.
                    edit.setSelection(start + 1)
                }

                // 終わり
                return
            }
        } else {
            // 選択範囲で処理
            //   "の範囲なら＞ " を抜く
            //   そうでないなら ＞ まわりに "を付け、選択範囲を+1する

            // "の範囲かチェック
            if (start >= 1 && end <= editText.length - 1) {
                val chStart = editText.substring(start - 1, start)
                if (chStart == "\"") {
                    val chEnd = editText.substring(end, end + 1)
                    if (chEnd == "\"") {
                        // "selectedString" の状態 ＞ " を抜く
                        val prefix = editText.substring(0, start - 1)
                        val targetSubString = editText.substring(start, end)
                        val suffix = editText.substring(end + 1)
                        // Example: `a"bc"d` with bc selected (2..4) becomes `abcd`, with the
                        // selection moved to 1..3, still covering bc.
                        edit.setText("$prefix$targetSubString$suffix")

                        // 選択範囲を変更する
                        edit.setSelection(start - 1, end - 1)

                        // 終わり
                        return
                    }
                }
            }

            // 既定の処理
            editText.substring(start, end)
        }

        // "で囲う
        //   カーソル位置は変更しないが "分の1文字ぶん後ろにずらす
        val prefix = editText.substring(0, start)
        // Example: `abcd` with bc selected (1..3) becomes `a"bc"d`.
        val suffix = editText.substring(end)
        edit.setText("$prefix\"$selectedString\"$suffix")
        // Both ends move up by one for the inserted opening quote, so the selection still covers
        // the same text inside the quotes.
        edit.setSelection(start + 1, end + 1)
    }
}
