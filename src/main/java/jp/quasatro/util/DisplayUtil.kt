package jp.quasatro.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

/**
 * 画面サイズと dip → ピクセル変換。
 */
object DisplayUtil {

    @JvmStatic
    fun getMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /**
     * アプリが使える領域(ステータスバーとナビゲーションバーを除いたウィンドウ)の幅と高さ(ピクセル)。
     */
    @JvmStatic
    fun getApplicationAreaSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (windowManager == null) {
            val metrics = getMetrics(context)
            return Point(metrics.widthPixels, metrics.heightPixels)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = (if (context is Activity) context.windowManager else windowManager).currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()
            )
            Point(
                windowMetrics.bounds.width() - insets.left - insets.right,
                windowMetrics.bounds.height() - insets.top - insets.bottom
            )
        } else {
            val size = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(size)
            size
        }
    }

    @JvmStatic
    fun dipToPixelF(context: Context, dip: Float): Float = dip * getMetrics(context).density

    @JvmStatic
    fun dipToPixel(context: Context, dip: Int): Int = dipToPixelF(context, dip.toFloat()).toInt()

    @JvmStatic
    fun convertDipToPixelF(context: Context, dip: Float): Float = dipToPixelF(context, dip)

    @JvmStatic
    fun convertDipToPixel(resources: Resources, dip: Int): Int = (dip * resources.displayMetrics.density).toInt()
}
