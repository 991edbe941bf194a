/*
 * Drives the search box's clear button, which also works as an undo button. Tapping it while the
 * field has text empties the field and remembers the text; tapping it again while the field is
 * empty puts that text back. setup must run first, because it stores the binding that every other
 * method reads. The remembered text, where an empty string means nothing to undo, decides which of
 * the three icons the button shows when a touch ends.
 */
package com.fennoria.pf_legacy_timeline.presenter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_legacy_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment

class ClearUndoButtonPresenter(private val f: LegacyTimelineFragment) {
    private val logger = f.logger
    private lateinit var binding: FragmentTimelineBinding

    /**
     * Holds the text removed by the last clear; the else branch stores only non-empty text, so an
     * empty value always means no undo is pending.
     */
    private var mPreviousSearchTextForUndo: String = "" // Undo用, "": Undo なし

    enum class ClearUndoButtonState {
        CLEAR_TAPPING,  // x を表示しているが押下中であることを表す
        CLEAR,          // x を表示して EditText をクリア可能状態にする
        UNDO,           // < をUndo 動作可能状態で表示する＆EditText をクリア可能状態にする
        ;
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setup(binding: FragmentTimelineBinding) {
        this.binding = binding

        // x ボタン初期化
        binding.searchClearButton.visibility = View.GONE
        setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
        binding.searchClearButton.setOnTouchListener { _: View?, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> setClearUndoButtonImage(ClearUndoButtonState.CLEAR_TAPPING)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setClearUndoButtonImage(
                    if (mPreviousSearchTextForUndo.isNotEmpty()) ClearUndoButtonState.UNDO else ClearUndoButtonState.CLEAR
                )
            }
            // Returning false leaves the touch unconsumed, so the click listener below still fires
            // after the icon swap.
            false
        }

        // x ボタンタップ時の処理
        binding.searchClearButton.setOnClickListener {
            clearOrUndoEditText()
        }

    }

    /**
     * Undo ボタン表示状態をクリアボタンに戻す
     */
    fun undoButtonToClearButton() {
        // Acts only while an undo is pending, so repeated calls leave the button alone once it
        // already shows the clear icon.
        if (mPreviousSearchTextForUndo.isNotEmpty()) {
            mPreviousSearchTextForUndo = ""
            setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
        }
    }

    private fun clearOrUndoEditText() {
        val editText = binding.searchEdit

        //  "": X = CLEAR
        //  "":before  X = UNDO
        // !"": X = CLEAR
        val text = editText.text.toString()
        logger.dd { "text[$text]" }
        try {
            // Example: with the field holding "abc", a tap empties it, stores "abc" and shows the
            // undo icon. A second tap finds the field empty, restores "abc" and forgets it, so a
            // third tap clears again.
            if (text.isEmpty()) {
                // テキストが空なのでUndo
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    editText.setText(mPreviousSearchTextForUndo)
                    mPreviousSearchTextForUndo = ""
                    setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
                }
            } else {
                // テキストがあれば、クリア
                editText.setText("")
                mPreviousSearchTextForUndo = text
                setClearUndoButtonImage(ClearUndoButtonState.UNDO)
            }
        } catch (e: NullPointerException) {
            logger.ee(e)
        }
    }

    private fun setClearUndoButtonImage(state: ClearUndoButtonState) {
        logger.dd { "set to $state" }

        // requireActivity throws when the fragment is not attached, so every icon change,
        // including those from touch events, needs an attached fragment.
        val activity = f.requireActivity()

        val button = when (state) {
            ClearUndoButtonState.UNDO -> TPIcons.undoButton
            ClearUndoButtonState.CLEAR -> TPIcons.clearButton
            ClearUndoButtonState.CLEAR_TAPPING -> TPIcons.clearButtonTapping
        }
        binding.searchClearButton.setImageDrawable(button.toDrawable(activity, IconSize(18)))
    }
}
