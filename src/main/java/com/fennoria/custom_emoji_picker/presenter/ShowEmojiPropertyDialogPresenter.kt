/*
 * Shows a dialog for one custom emoji from a list, where the user steps between emojis by dragging
 * the image sideways and can use optional pin, delete and debug JSON buttons. Each
 * showEmojiProperty call builds a new ShowEmojiPropertyDialogDelegate, which holds the list and
 * current index, and stores the pin provider before the first render reads both. Redraws go
 * through the delegate's redrawEvent, observed with the activity as owner and cleared when the
 * dialog is dismissed. DragViewListener moves the image while dragging, snaps it back on release,
 * and steps to the next or previous emoji past 64 dp.
 */
package com.fennoria.custom_emoji_picker.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.fennoria.common.R as CommonResources
import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivity
import com.fennoria.custom_emoji_picker.R
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.public_resource.R as PublicResourceIds
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent

class ShowEmojiPropertyDialogPresenter(
    private val activity: FragmentActivity,
    private val logger: MyLogger
) : KoinComponent {

    /**
     * Pin state is keyed by shortcode; when showEmojiProperty gets null here, the pin button is
     * hidden.
     */
    interface PinnedStateProvider {
        fun isPinned(shortcode: String): Boolean
        fun togglePinned(shortcode: String)
    }

    /**
     * Assigned at the start of each showEmojiProperty call, so renderCurrentEmoji must not run
     * before the first call.
     */
    private lateinit var delegate: ShowEmojiPropertyDialogDelegate
    private var pinnedStateProvider: PinnedStateProvider? = null

    /**
     * Runs once when the dialog is built and again on every redrawEvent, so the pin icon and its
     * click target follow the emoji the delegate currently shows.
     */
    private fun renderCurrentEmoji(iv: View) {
        delegate.renderCurrentEmojiIn(iv)

        // ピン留めボタンの描画
        val pinImageButton = iv.findViewById<ImageButton>(R.id.pinImageButton)!!
        // The local copy gives the click listener a fixed non-null provider, even if a later
        // showEmojiProperty call replaces the field.
        val provider = pinnedStateProvider
        if (provider != null) {
            pinImageButton.visibility = View.VISIBLE

            // Captured at render time; because each redraw installs a new listener, a click
            // toggles the emoji shown at that moment.
            val currentEmoji = delegate.currentEmoji
            val isPinned = provider.isPinned(currentEmoji.shortcode)

            // ダイアログのテーマに合わせてアイコン色を決定
            val color = if (Theme.currentTheme.isLightTheme) {
                if (isPinned) TPColor.COLOR_BLUE else TPColor.COLOR_GRAY
            } else {
                if (isPinned) TPColor.COLOR_BLUE else TPColor.COLOR_WHITE_C0
            }

            pinImageButton.setImageDrawable(
                TPIcons.pin.withColor(color).toDrawableWithBounds(activity)
            )

            // Setting the listener replaces the one from the previous render, so repeated redraws
            // do not stack toggles.
            pinImageButton.setOnClickListener {
                provider.togglePinned(currentEmoji.shortcode)
                // ピン留め状態が変わったのでUIを再描画
                delegate.redrawEvent.call()
            }
        } else {
            pinImageButton.visibility = View.GONE
        }
    }

    /**
     * 絵文字選択ダイアログを表示する
     *
     * @param initialIndex 開始インデクス
     * @param emojis 対象の表示可能なカスタム絵文字リスト
     * @param onDelete null以外を指定すると削除ボタンが有効になる.
     * @param pinnedStateProvider ピン留め状態プロバイダー
     * @param onDebugJson   null以外を指定すると JSON ボタンが有効になる.
     */
    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    fun showEmojiProperty(
        initialIndex: Int,
        emojis: List<TPEmoji>,
        onDelete: ((getStartIndex: Int) -> Unit)?,
        pinnedStateProvider: PinnedStateProvider?,
        onDebugJson: ((rawEmoji: TPEmoji) -> Unit)?
    ) {
        // A new delegate on each call resets the index to initialIndex for the given list.
        delegate = ShowEmojiPropertyDialogDelegate(
            activity, logger, initialIndex, emojis
        )
        this.pinnedStateProvider = pinnedStateProvider
        logger.ii("selected: ${delegate.currentEmoji}")
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        val inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.dialog_emoji_property, null)

        // Observing with the activity ties the observer to its lifecycle; the dismiss listener
        // below also removes it when the dialog closes.
        delegate.redrawEvent.observe(activity) {
            renderCurrentEmoji(view)
        }
        renderCurrentEmoji(view)
        delegate.setupLayout(view)

        //--- debug button
        val debugButton = view.findViewById<Button>(R.id.debugButton)!!
        // The button appears only when both debug mode is on and a callback was passed.
        if (TkConfig.debugMode && onDebugJson != null) {
            debugButton.visibility = View.VISIBLE
            debugButton.text = "JSON(DEBUG)"
            debugButton.setOnClickListener {
                onDebugJson(delegate.currentEmoji)
            }
        } else {
            debugButton.visibility = View.GONE
        }

        //--- build and apply ---//

        alertDialogBuilder.setView(view)

        // Button set depends on the host: only the picker activity gets select, cancel and delete,
        // so onDelete is ignored in list mode.
        if (activity is CustomEmojiPickerActivity) {
            // ○○インスタンスのカスタム絵文字 モード
            alertDialogBuilder.setPositiveButton(PublicResourceIds.string.custom_emoji_picker_select) {
                activity.onEmojiSelected(delegate.currentEmoji)
            }
            alertDialogBuilder.setNegativeButton(CommonResources.string.common_cancel)
            if (onDelete != null) {
                alertDialogBuilder.setNeutralButton(PublicResourceIds.string.custom_emoji_picker_delete) {
                    onDelete(delegate.indexInCategory)
                }
            }
        } else {
            // 絵文字一覧モード
            alertDialogBuilder.setPositiveButton(CommonResources.string.common_ok) { }
        }

        //--- dragView ---//

        val dragView = view.findViewById<ImageView>(R.id.imageView)!!
        // The bound checks read the delegate on each touch; with 3 emojis at index 2,
        // canMoveToNext is false and left drags are blocked.
        dragView.setOnTouchListener(
            DragViewListener(
                dragView, logger,
                { delegate.toNextEmoji() },
                { delegate.toPrevEmoji() },
                { delegate.indexInCategory < delegate.emojis.size - 1 },
                { delegate.indexInCategory > 0 })
        )

        //--- show dialog ---//

        val shownDelegate = delegate
        // shownDelegate holds this dialog's delegate, so dismissing it clears that delegate's
        // observers even if a later call has replaced the field.
        alertDialogBuilder.setOnDismissListener { shownDelegate.redrawEvent.removeObservers(activity) }
        val dialog = alertDialogBuilder.create()
        dialog.show()

        //--- ダイアログサイズの調整 ---//

        delegate.adjustDialogSize(dialog)
    }

    class DragViewListener(
        private val dragView: ImageView,
        private val logger: MyLogger,
        private val onNextItem: () -> Unit,
        private val onPrevItem: () -> Unit,
        private val canMoveToNext: () -> Boolean,
        private val canMoveToPrev: () -> Boolean
    )
        : View.OnTouchListener {

        /**
         * Updated after every event, including ACTION_DOWN, so the first ACTION_MOVE measures dx
         * from the touch-down point.
         */
        private var oldX: Int = 0
        private var oldY: Int = 0
        private val moveStartPos = Point()

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val newX = event.rawX.toInt()
            val newY = event.rawY.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    logger.dd { "onTouch(Down)" }
                    // The view's layout position at touch start, used on release both for the drag
                    // distance and for snapping back.
                    moveStartPos.set(dragView.left, dragView.top)
                }
                MotionEvent.ACTION_POINTER_DOWN -> {}
                MotionEvent.ACTION_MOVE -> {
                    // Only horizontal movement is applied; top stays fixed, so vertical drags do
                    // not move the image.
                    val dx = newX - oldX
                    val newLeft = dragView.left + dx
                    val newTop = dragView.top

                    val showNextIcon = canMoveToNext()
                    val showPrevIcon = canMoveToPrev()

                    // A leftward drag is followed only when a next emoji exists, and a rightward
                    // drag only when a previous one exists.
                    if (dx < 0 && showNextIcon) {   // → 左へドラッグ
                        dragView.layout(
                            newLeft, newTop,
                            newLeft + dragView.width, newTop + dragView.height
                        )
                    } else if (dx > 0 && showPrevIcon) {   // → 右へドラッグ
                        dragView.layout(
                            newLeft, newTop,
                            newLeft + dragView.width, newTop + dragView.height
                        )
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP -> {
                    val startX = moveStartPos.x
                    val startY = moveStartPos.y
                    val endX = dragView.left
                    val endY = dragView.top
                    val dxPx = endX - startX
                    val dyPx = endY - startY
                    // Converts the drag from px to dp; at density 2.0 a 150 px drag right gives 75
                    // dp.
                    var density = view.context.resources.displayMetrics.density
                    if (density == 0f) {
                        // density が取得できない場合の代替値
                        density = 320f
                    }
                    // toInt truncates toward zero, so -64.9 dp becomes -64 and does not pass the
                    // threshold.
                    val dxDp = (dxPx / density).toInt()
                    val dyDp = (dyPx / density).toInt()
                    logger.dd { "onTouch(Up or PointerUp): ($startX, $startY) -> ($endX, $endY) = (${dxPx}px, ${dyPx}px) = (${dxDp}dp, ${dyDp}dp)" }

                    // draw
                    dragView.layout(
                        moveStartPos.x, moveStartPos.y,
                        moveStartPos.x + dragView.width, moveStartPos.y + dragView.height
                    )

                    // Over 64 dp to the right selects the previous emoji and over 64 dp to the
                    // left the next; shorter drags only snap back.
                    when {
                        dxDp > 64 -> onPrevItem()
                        dxDp < -64 -> onNextItem()
                    }
                }
            }
            oldX = newX
            oldY = newY

            // Returning true consumes every event, so the rest of the gesture keeps coming to this
            // listener.
            return true
        }
    }
}
