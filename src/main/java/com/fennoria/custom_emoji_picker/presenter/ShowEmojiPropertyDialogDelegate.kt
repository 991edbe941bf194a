/*
 * Drives a dialog that shows one emoji at a time from a list, with a mutable index choosing the
 * current one. renderCurrentEmojiIn fills a layout's text and image from that emoji, and
 * setupLayout wires the previous and next buttons. Each move that changes the index fires
 * redrawEvent so an observer can render again. The index and list are public vars callers may
 * replace, and emoji reads go through currentEmoji, which needs the index inside the list. Both
 * the dialog size and the image width derive from the application area size.
 */
package com.fennoria.custom_emoji_picker.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import coil.Coil
import coil.request.ImageRequest
import com.fennoria.custom_emoji_picker.R
import com.fennoria.domain.TPEmoji
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SingleLiveEvent
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent

class ShowEmojiPropertyDialogDelegate(
    private val activity: Activity,
    private val logger: MyLogger,
    var indexInCategory: Int,
    var emojis: List<TPEmoji>,
) : KoinComponent {

    /**
     * Fired only when the index actually changes; the dialog's owner must observe it and call
     * renderCurrentEmojiIn again, or the view keeps showing the old emoji.
     */
    val redrawEvent = SingleLiveEvent<Unit>()

    // 縦90%、横100%
    fun adjustDialogSize(dialog: IconAlertDialog) {
        // Example: a 1080x2000 area gives a 1080x1800 window; if the dialog has no window yet,
        // setLayout is skipped.
        val (screenWidth, screenHeight) = DisplayUtil.getApplicationAreaSize(activity)
        val dialogWidth = screenWidth
        val dialogHeight = (screenHeight * 0.90).toInt()
        dialog.window?.setLayout(dialogWidth, dialogHeight)
    }

    /**
     * Requires indexInCategory within the bounds of emojis; an empty list or a stale index after
     * replacing emojis makes the list access throw.
     */
    val currentEmoji: TPEmoji
        get() {
            return emojis[indexInCategory]
        }

    @SuppressLint("SetTextI18n")
    fun renderCurrentEmojiIn(layout: View) {
        val emoji = currentEmoji

        val textView = layout.findViewById<TextView>(R.id.text)!!
        textView.text = SpannableStringBuilder().apply {
            if (emoji.category != null) {
                append("${emoji.category}")
            }
            // Position is shown 1-based: index 0 in a list of 5 reads [1/5].
            append(" [${indexInCategory + 1}/${emojis.size}]")
            append("\n")
            appendWith(":${emoji.shortcode}:").relativeSize(0.9f)
            if (emoji.domain != null) {
                appendWith("(@${emoji.domain})").relativeSize(0.8f)
            }
            // Aliases appear comma-joined in parentheses only when there are any, for example
            // (a,b).
            emoji.aliases.let {
                if (it.isNotEmpty()) {
                    append(" (")
                    appendWith(it.joinToString(",") { it }).relativeSize(0.9f)
                    append(")")
                }
            }
            val w = emoji.width
            val h = emoji.height
            // Size is added only when both dimensions are known, for example (32x32).
            if (w != null && h != null) {
                appendWith(" (${w}x${h})").relativeSize(0.8f)
            }
        }

        val imageView = layout.findViewById<ImageView>(R.id.imageView)!!
        // With animation on, the animated url goes through the app's animation loader, which
        // requires the application to implement AppBaseInterface or the cast throws; otherwise the
        // static url goes through Coil's default loader.
        if (TPConfig.isCustomEmojiPickerAnimationEnabled.value) {
            val loader = (activity.application as AppBaseInterface).imageLoaderForAnimation
            val request = ImageRequest.Builder(imageView.context)
                .data(emoji.url)
                .target(imageView)
                .build()
            loader.enqueue(request)
        } else {
            val loader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(emoji.staticUrl)
                .target(imageView)
                .build()
            loader.enqueue(request)
        }

        layout.run {
            // 画面の短辺の60%の幅で表示
            val layoutParams = imageView.layoutParams
            val (width, height) = DisplayUtil.getApplicationAreaSize(activity)
            // Width is 60% of the shorter side: a 1080x2000 area gives 648 px, while height stays
            // as the layout defines it.
            val multiplier = width.coerceAtMost(height)
            layoutParams.width = (multiplier * 0.60f).toInt()

            imageView.layoutParams = layoutParams
        }
    }

    fun setupLayout(layout: View) {
        val buttonNext = layout.findViewById<Button>(R.id.nextButton)!!
        val buttonPrev = layout.findViewById<Button>(R.id.prevButton)!!

        // With a single emoji both buttons are hidden but keep their space; an empty list still
        // shows them.
        if (emojis.size == 1) {
            buttonNext.visibility = View.INVISIBLE
            buttonPrev.visibility = View.INVISIBLE
        } else {
            buttonNext.visibility = View.VISIBLE
            buttonPrev.visibility = View.VISIBLE
        }

        buttonNext.text = ">"
        buttonPrev.text = "<"

        buttonNext.setOnClickListener {
            toNextEmoji()
        }
        buttonPrev.setOnClickListener {
            toPrevEmoji()
        }
    }

    fun toNextEmoji() {
        logger.dd { "indexInCategory: $indexInCategory, emojis.size: ${emojis.size}" }
        // Stops at the last item without wrapping: index 4 of 5 stays put and no redraw fires.
        if (indexInCategory + 1 < emojis.size) {
            indexInCategory += 1
            redrawEvent.call()
        }
    }

    fun toPrevEmoji() {
        logger.dd { "indexInCategory: $indexInCategory, emojis.size: ${emojis.size}" }
        // Stops at the first item without wrapping to the end, so index 0 fires no redraw.
        if (indexInCategory >= 1) {
            indexInCategory -= 1
            redrawEvent.call()
        }
    }
}
