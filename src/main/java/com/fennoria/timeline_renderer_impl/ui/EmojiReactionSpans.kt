package com.fennoria.timeline_renderer_impl.ui

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import android.text.style.ReplacementSpan
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * How an emoji reaction is framed in a post's reaction line.
 */
enum class EmojiReactionDecorationType(val backgroundColor: Int, val borderColor: Int) {
    /** A reaction of others. */
    Normal(0x20808080, 0x00000000),
    /** A local reaction the account can add as well (Misskey). */
    Selectable(0x20808080, 0x80808080.toInt()),
    /** The account's own reaction on Misskey. */
    SelectedMisskey(0x6086B300, 0xFF86B300.toInt()),
    /** The account's own reaction on Mastodon. */
    SelectedMastodon(0x60595AFF, 0xFF595AFF.toInt()),
    /** The "add a reaction" button. */
    NewButton(0x00000000, 0x80808080.toInt()),
}

/**
 * Draws the frame of a reaction around its content (of the given width) and the count after it.
 */
private fun drawReactionFrame(
    resources: Resources,
    canvas: Canvas,
    x: Float,
    top: Int,
    bottom: Int,
    width: Float,
    type: EmojiReactionDecorationType,
) {
    val density = resources.displayMetrics.density
    val rect = RectF(x + density, top + density, x + width - density, bottom - density)
    val radius = 6 * density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.FILL
    paint.color = type.backgroundColor
    canvas.drawRoundRect(rect, radius, radius, paint)
    if (Color.alpha(type.borderColor) != 0) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = type.borderColor
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}

private fun padding(resources: Resources) = 4 * resources.displayMetrics.density

/**
 * An emoji reaction drawn as its image, followed by its count, in a frame telling whose it is.
 * url is the image's URL (null for an emoji drawn from a character).
 */
class EmojiReactionImageSpan(
    private val resources: Resources,
    drawable: Drawable,
    private val countText: String,
    val type: EmojiReactionDecorationType,
    val url: String?,
) : ImageSpan(drawable) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val imageHeight = max(drawable.bounds.height(), paint.textSize.roundToInt())
        if (fm != null) {
            val metrics = paint.fontMetricsInt
            val extra = max(0, imageHeight - (metrics.descent - metrics.ascent))
            fm.ascent = metrics.ascent - extra
            fm.top = fm.ascent
            fm.descent = metrics.descent
            fm.bottom = fm.descent
        }
        return (imageWidth(paint) + countWidth(paint) + padding(resources) * 2).roundToInt()
    }

    private fun imageWidth(paint: Paint): Float {
        val bounds = drawable.bounds
        return if (bounds.width() > 0) bounds.width().toFloat() else paint.textSize
    }

    private fun countWidth(paint: Paint): Float =
        if (countText.isEmpty()) 0f else paint.measureText(" $countText")

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val width = imageWidth(paint) + countWidth(paint) + padding(resources) * 2
        drawReactionFrame(resources, canvas, x, top, bottom, width, type)

        val imageHeight = if (drawable.bounds.height() > 0) drawable.bounds.height() else paint.textSize.roundToInt()
        canvas.save()
        canvas.translate(x + padding(resources), (bottom - imageHeight - (bottom - y) / 2).toFloat().coerceAtLeast(top.toFloat()))
        drawable.draw(canvas)
        canvas.restore()

        if (countText.isNotEmpty()) {
            canvas.drawText(" $countText", x + padding(resources) + imageWidth(paint), y.toFloat(), paint)
        }
    }
}

/**
 * An emoji reaction drawn as text (no image known), followed by its count, in its frame.
 */
class EmojiReactionTextSpan(
    private val resources: Resources,
    private val countText: String,
    val type: EmojiReactionDecorationType,
) : ReplacementSpan() {

    private fun label(text: CharSequence?, start: Int, end: Int): String {
        val name = text?.subSequence(start, end)?.toString() ?: ""
        return if (countText.isEmpty()) name else "$name $countText"
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            paint.getFontMetricsInt(fm)
        }
        return (paint.measureText(label(text, start, end)) + padding(resources) * 2).roundToInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val label = label(text, start, end)
        drawReactionFrame(resources, canvas, x, top, bottom, paint.measureText(label) + padding(resources) * 2, type)
        canvas.drawText(label, x + padding(resources), y.toFloat(), paint)
    }
}

/**
 * The "more" button at the end of a shortened reaction line.
 */
class EmojiReactionMoreButtonTextSpan(private val resources: Resources) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            paint.getFontMetricsInt(fm)
        }
        return paint.measureText(text, start, end).roundToInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val width = paint.measureText(text, start, end)
        drawReactionFrame(resources, canvas, x, top, bottom, width, EmojiReactionDecorationType.NewButton)
        if (text != null) {
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }
}
