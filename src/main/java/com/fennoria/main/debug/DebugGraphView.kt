package com.fennoria.main.debug

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The debug menu's overlay on the main screen (hidden unless the debug menu shows it): the state
 * the number of tweet ids the complementary data fetcher still has to fetch.
 */
class DebugGraphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs), KoinComponent {

    // injected by DebugGraphView_MembersInjector, or else taken from Koin when first drawn
    lateinit var tweetComplementaryDataFetcher: TweetComplementaryDataFetcher

    private val paint = Paint().apply {
        color = Color.MAGENTA
        textSize = 12 * context.resources.displayMetrics.scaledDensity
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!::tweetComplementaryDataFetcher.isInitialized) {
            tweetComplementaryDataFetcher = get()
        }
        canvas.drawText("complementary: ${tweetComplementaryDataFetcher.targetIdsCount}", 4f, paint.textSize, paint)
    }
}
