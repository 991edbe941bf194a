/*
 * Draws a horizontal waterfall chart of timed fetch results on a dark background. A caller passes
 * results to setFetchResults, which copies them into this view's own list. Each onDraw sorts that
 * list by start time and scales all times against the earliest start and the latest end. It then
 * paints one row per result, with colored segments for the phases and text labels. Display metrics
 * and the text size taken from them are shared state: they load in init and reload on
 * configuration changes and whenever the view becomes shown, and drawing is skipped while metrics
 * are absent.
 */
package com.fennoria.network_waterfall_chart

import org.koin.core.component.KoinComponent

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.shared_core.getShortTitle

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class NetworkWaterfallChartView(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs), KoinComponent {

    private val logger = MyLogger("[WaterfallChartView]: ")
    /**
     * Null until updateMetrics runs; dipToPixel and onDraw check it, while prepareInternalData
     * assumes it is already set.
     */
    private var metrics: DisplayMetrics? = null
    /**
     * Label size in pixels, recomputed by prepareInternalData from the screen density.
     */
    private var textSize: Float = 0.toFloat()
    /**
     * When true, row labels show the tab id instead of the short title and instance name.
     */
    var tabIdMode: Boolean = false

    /**
     * Owned copy of the results; doDraw sorts this list in place on every draw.
     */
    private val fetchResults: ArrayList<AutoUpdaterFetchResult> = ArrayList()

    /**
     * updateMetrics must run before prepareInternalData, which reads metrics with !!.
     */
    init {
        logger.d("init")
        updateMetrics()
        prepareInternalData()
    }

    /**
     * Scales by density and truncates, e.g. 10 at density 2.0 gives 20; without metrics the value
     * passes through unscaled.
     */
    private fun dipToPixel(value: Int): Int {
        return metrics?.let { (value * it.density).toInt() } ?: value
    }

    /**
     * Lays out a chart area inset 10dp left and right, with a time axis 20dp from the top, tick
     * labels above it, rows hanging below it and a two-line legend at the bottom edge. A single
     * Paint is reused, so each block sets its color before drawing.
     */
    private fun doDraw(canvas: Canvas) {
        val p = Paint()
        p.isAntiAlias = true
        val rect = Rect()
        this.getDrawingRect(rect)
        val w = rect.width()
        val h = rect.height()

        // 背景塗りつぶし
        p.color = 0xff303030.toInt()
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)

        logger.dd { "size: ${w}x$h" }

        // テスト 横線を引く
        p.color = Color.rgb(170, 170, 170)
        val left = dipToPixel(10)
        val top = dipToPixel(20)
        val right = w - dipToPixel(10)
        val bottom = h - dipToPixel(0)
        canvas.drawLine(left.toFloat(), top.toFloat(), right.toFloat(), top.toFloat(), p)

        // スケールを引く
        canvas.drawLine(
            left.toFloat(), (top - dipToPixel(14)).toFloat(), left.toFloat(), bottom.toFloat(), p)

        // 処理時間マップを作る

        //--- ソート
        fetchResults.sortBy { it.fetchStartedAt }

        // 全体の開始時間
        val taskStartTime = fetchResults.first().fetchStartedAt.let { start ->
            fetchResults.fold(start) { a, b -> a.coerceAtMost(b.fetchStartedAt) }
        }

        // 全体の終了時間
        val taskTotalElapsedTime = fetchResults.first().let { carry ->
            (carry.fetchStartedAt + carry.elapsedTime - taskStartTime)
                .coerceAtLeast((carry.fetchStartedAt + carry.elapsedTime - taskStartTime))
        }.let { end ->
            fetchResults.fold(end) { a, b -> a.coerceAtLeast((b.fetchStartedAt + b.elapsedTime - taskStartTime)) }
        }
        // taskTotalElapsedTime is the latest end (start plus elapsedTime) over all results,
        // measured from taskStartTime. The next step divides the view width by 1.3 times it, which
        // leaves about 30% of the width free on the right for the time texts; w 1300 and a total
        // of 2000 ms give 0.5 px per ms.
        logger.dd { "taskTotalElapsedTime[$taskTotalElapsedTime], width[$w]" }

        // 幅を全体の処理時間で割る
        val width = w.toDouble() / (taskTotalElapsedTime * 1.3)

        // タイムスタンプ目盛りを入れる
        val step = 500L
        // Ticks every 500 ms from 500 up to the first multiple at or past the total; a total of
        // 2000 gives ticks at 500, 1000, 1500 and 2000.
        val timeline = (step until taskTotalElapsedTime + step step step)
        for (i in timeline) {

            val tickX = (left + (i * width)).toFloat()

            canvas.drawLine(tickX, (top).toFloat(), tickX, bottom.toFloat(), p)
            p.color = 0xffaaaaaa.toInt()
            p.textSize = textSize
            // The label is in seconds with one decimal, e.g. i=1500 gives "1.5". It sits 6dp left
            // of the tick and 6dp above the axis.
            drawTextLeftRight(canvas, p, (left + (i * width)).toInt() - dipToPixel(6), top - dipToPixel(6), "${i / 1000}.${(i % 1000) / 100}")
        }

        // 取得ステータスを描く
        for ((index, result) in fetchResults.withIndex()) {
            val elapsedTime = result.elapsedTime
            val preloadTime = result.preloadTime
            val fetchTime = result.fetchTime
            val mergeTime = result.mergeTime
            val waitTime = result.waitTime
            val saveTabRecordsTime = result.saveTabRecordsTime
            val saveRawDataTime = result.saveRawDataTime
            // Offsets from taskStartTime in ms, truncated to Int for the pixel math below.
            val startElapsedTimeMs = (result.fetchStartedAt - taskStartTime).toInt()
            val stopElapsedTimeMs = (startElapsedTimeMs + elapsedTime).toInt()
            // The part of elapsedTime not covered by the named phases: elapsed 1000 with preload
            // 100, fetch 500, saves 50 and 50, merge 100 and wait 100 leaves 100.
            val otherTime = elapsedTime - fetchTime - preloadTime - saveTabRecordsTime - saveRawDataTime - mergeTime - waitTime
            logger.dd {
                "[$index]: $startElapsedTimeMs to $stopElapsedTimeMs [$preloadTime+$fetchTime+$mergeTime+$waitTime+$saveTabRecordsTime+$saveRawDataTime+${otherTime}ms] (${result.getShortTitle()})"
            }
            // actualX already includes the left margin, so actualW is the bar length in pixels,
            // about elapsedTime times width.
            val actualX = left + (startElapsedTimeMs * width).toInt()
            val actualW = left + (stopElapsedTimeMs * width).toInt() - actualX
            // Rows are 24dp apart and 20dp tall, leaving a 4dp gap; row placement does not depend
            // on the view height.
            val actualY = top + (index * dipToPixel(24))
            val actualH = dipToPixel(20)
            p.color = 0xffaaaaee.toInt()
            // The whole bar is painted in the base color first. Later segments overlay it, and the
            // fetch span stays in this base color.
            canvas.drawRect(actualX.toFloat(), actualY.toFloat(), (actualX + actualW).toFloat(), (actualY + actualH).toFloat(), p)

            // Without preload, only the "other" span is overlaid from the bar start, and the rest
            // keeps the base color.
            if (preloadTime == 0L) {
                // preload なし: other のみ描く
                p.color = 0xffaaddaa.toInt() // preload共用
                canvas.drawRect(
                    actualX.toFloat(),
                    actualY.toFloat(),
                    (left + ((startElapsedTimeMs + otherTime).toInt() * width).toInt()).toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

            } else {
                // 各区間の終了時刻(ms)
                val preloadEnd = (startElapsedTimeMs + preloadTime).toInt()
                // Running end times in ms, in the order preload, fetch, save 1, save 2, merge,
                // wait. Each segment is drawn from the previous end to its own.
                val fetchEnd = fetchTime.toInt() + preloadEnd
                val saveTabRecordsEnd = saveTabRecordsTime.toInt() + fetchEnd
                val saveRawDataEnd = saveRawDataTime.toInt() + saveTabRecordsEnd
                val mergeEnd = mergeTime.toInt() + saveRawDataEnd
                // waitX is the pixel where wait ends; the span from it to the bar end is drawn as
                // "other".
                val waitX = left + ((waitTime.toInt() + mergeEnd) * width).toInt()

                // preload
                p.color = 0xffaaddaa.toInt() // preload共用
                canvas.drawRect(
                    actualX.toFloat(),
                    actualY.toFloat(),
                    (left + (preloadEnd * width).toInt()).toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

                // fetch は下地の色のまま

                // save 1
                p.color = 0xffddddaa.toInt()
                // Kept so that save 2 starts exactly where save 1 ends.
                val baseX1 = left + (saveTabRecordsEnd * width).toInt()
                canvas.drawRect(
                    (left + (fetchEnd * width).toInt()).toFloat(),
                    actualY.toFloat(),
                    baseX1.toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

                // save 2
                p.color = 0xffffaaaa.toInt()
                val baseX2 = left + (saveRawDataEnd * width).toInt()
                canvas.drawRect(
                    baseX1.toFloat(),
                    actualY.toFloat(),
                    baseX2.toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

                // merge
                p.color = 0xffaa88aa.toInt()
                val baseX = left + (mergeEnd * width).toInt()
                canvas.drawRect(
                    baseX2.toFloat(),
                    actualY.toFloat(),
                    baseX.toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

                // wait
                p.color = 0xff888888.toInt()
                canvas.drawRect(
                    baseX.toFloat(),
                    actualY.toFloat(),
                    waitX.toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

                // other
                p.color = 0xffaaddaa.toInt() // preload共用
                // "other" ends at the bar's own right edge, so the bar end stays fixed even when
                // the truncated segment ends drift slightly.
                canvas.drawRect(
                    waitX.toFloat(),
                    actualY.toFloat(),
                    (actualX + actualW).toFloat(),
                    (actualY + actualH).toFloat(),
                    p
                )

            }

            // アカウント名
            p.color = 0xff444444.toInt()
            p.textSize = textSize
            // Clipping to the bar keeps long labels inside it. save and restore undo the clip, so
            // the time texts to the right are drawn unclipped.
            canvas.save()
            canvas.clipRect(actualX, actualY, actualX + actualW, actualY + actualH)
            drawTextLeftRight(
                canvas,
                p,
                actualX + dipToPixel(4),
                actualY + dipToPixel(13),
                if (tabIdMode)
                    "Tab#${result.tabId}"
                else
                    "${result.getShortTitle()} (${result.accountIdWIN.instanceName})"
            )
            canvas.restore()

            // 時間を右側に書く
            p.color = 0xffaaaaaa.toInt()

            // Right-hand text is one line, "other+fetch", without preload. With preload it is two
            // lines at 9dp and 18dp, split into fetcher phases and merge/wait/other. The inserted
            // count is appended in parentheses only when it is at least one.
            if (preloadTime == 0L) {
                val updatedCountText = if (result.insertedCount >= 1) {
                    " (${result.insertedCount})"
                } else {
                    ""
                }
                drawTextLeftRight(canvas, p, actualX + actualW + dipToPixel(4), actualY + dipToPixel(13), "$otherTime+${fetchTime}ms$updatedCountText")

            } else {
                val fetcherElapsedTimeText = buildString {
                    append("$preloadTime+$fetchTime+$saveTabRecordsTime+$saveRawDataTime")
                }
                drawTextLeftRight(canvas, p, actualX + actualW + dipToPixel(4), actualY + dipToPixel(9), fetcherElapsedTimeText)

                val updatedCountText = if (result.insertedCount >= 1) {
                    " (${result.insertedCount})"
                } else {
                    ""
                }

                val mergeAndWaitTimeText = buildString {
                    append(" +$mergeTime+$waitTime+${otherTime}ms$updatedCountText")
                }
                drawTextLeftRight(canvas, p, actualX + actualW + dipToPixel(4), actualY + dipToPixel(18), mergeAndWaitTimeText)
            }
        }

        // 凡例
        p.color = 0xffaaaaaa.toInt()
        // The legend follows the order of the values in the right-hand texts.
        drawTextLeftRight(canvas, p, left + dipToPixel(2), bottom - dipToPixel(15), "preload +fetch +save1 +save2")
        drawTextLeftRight(canvas, p, left + dipToPixel(2), bottom - dipToPixel(6), " +merge +wait +other (fetched count)")
    }

    /**
     * Left alignment makes x the start of the text and y its baseline.
     */
    private fun drawTextLeftRight(canvas: Canvas, p: Paint, x: Int, y: Int, text: String) {
        p.textAlign = Paint.Align.LEFT
        canvas.drawText(text, x.toFloat(), y.toFloat(), p)
    }

    private fun prepareInternalData() {
        // Needs metrics set by updateMetrics first; 9 at density 3.0 gives 27px.
        textSize = 9.0f * metrics!!.density
    }

    private fun updateMetrics() {
        metrics = DisplayUtil.getMetrics(context)
    }

    /**
     * Density can change with configuration, so metrics and text size are reloaded.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logger.d("onConfigurationChanged")
        updateMetrics()
        prepareInternalData()
    }

    override fun onDraw(canvas: Canvas) {
        logger.dd { "start" }
        super.onDraw(canvas)
        // Until metrics load, nothing is drawn, not even the background.
        if (metrics == null) {
            return
        }

        doDraw(canvas)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        logger.dd { "[" + TkUtil.visibilityToText(visibility) + "] isShown[" + isShown + "]" }

        // Reloads only when this view and all its ancestors are shown.
        if (visibility == View.VISIBLE && isShown) {
            updateMetrics()
            prepareInternalData()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        logger.dd { "[" + TkUtil.visibilityToText(visibility) + "] isShown[" + isShown + "]" }
    }

    /**
     * Copies the elements rather than keeping the caller's list, so the sort in doDraw never
     * reorders the caller's list. No redraw is requested here.
     */
    fun setFetchResults(fetchResults: ArrayList<AutoUpdaterFetchResult>) {
        this.fetchResults.clear()
        this.fetchResults.addAll(fetchResults)
    }

}
