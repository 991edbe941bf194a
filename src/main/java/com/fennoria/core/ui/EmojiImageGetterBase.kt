/*
 * Turns emoji image URLs into Drawables sized for inline text. getDrawable first sends a Coil
 * request that may only hit the memory cache. If that request succeeds before enqueue returns, a
 * density-scaled BitmapDrawable is returned directly. Otherwise a blank placeholder
 * MyDrawableWrapper is returned, and the memory miss starts a disk or network load. That load is
 * staggered through the shared LoadingEmojiImageCounter and, on success, either starts an animated
 * drawable or rasterizes the image and swaps it into the wrapper, then calls onAfterLoaded so the
 * subclass can redraw.
 */
package com.fennoria.core.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ImageLoader
import coil.decode.DataSource
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.fennoria.core.R
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.FontSize
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiPixelSize
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * Holds the activity only weakly, so once it is collected, getDrawable returns null and bitmap
 * scaling falls back to a scale of 1.
 */
abstract class EmojiImageGetterBase internal constructor(activity: FragmentActivity) : EmojiImageGetter {
    /**
     * Fixed at construction: the activity's own logger if it implements FennoRiaInterface, else a
     * logger with an empty prefix.
     */
    private val logger: MyLogger
    private var useDebugLog = false
    /**
     * Passed unchanged to EmojiImageGetterUtil.resolveImageSize as the width limit.
     */
    private var maxWidth = 0
    private val mActivityRef: WeakReference<FragmentActivity>
    /**
     * Multiplier handed to resolveImageSize on every getDrawable call, so a change only affects
     * emojis requested afterwards.
     */
    var emojiCustomZoomRate = 1.0f

    /**
     * Called after an Animatable drawable has been started and placed in its wrapper; the
     * animation then draws itself, with no bitmap conversion.
     */
    abstract fun onAnimationDrawableCreated(drawable: Drawable)

    /**
     * requestLayout is true only when the async load corrected the width to the image's aspect
     * ratio; the memory-cache wrapper path always passes false.
     */
    abstract fun onAfterLoaded(bitmapLoaded: Boolean, requestLayout: Boolean)
    /**
     * Messages are built at the call site even when useDebugLog is false; only the output is
     * skipped.
     */
    private fun debugLog(logger: MyLogger, message: String) {
        if (useDebugLog) {
            MyLog.d(logger.logPrefix + MyLog.callerMethodName + " : " + message)
        }
    }

    /**
     * Placeholder shown inside the wrapper until the real image arrives.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun getBlankImageDrawable(context: Context): Drawable {
        return context.resources.getDrawable(R.drawable.blank_image_for_twitter_emoji)
    }
    /**
     * Read again on each access, so a font-size setting change applies to later getDrawable calls.
     */
    private val mFontSize: Float
        get() = FontSize.getListTitleSize()

    /**
     * BitmapDrawable is matched first, so a bitmap is never treated as an animation even if it
     * were Animatable; any other non-Animatable type also returns false.
     */
    private fun collectAnimationDrawable(drawable: Drawable, drawableWrapper: MyDrawableWrapper): Boolean {
        // アニメーション Drawable であれば再生を開始して wrapper に登録する
        when (drawable) {
            is BitmapDrawable -> {
                return false
            }
            is Animatable -> {
                // Started before registration so the wrapper and the subclass callback receive a
                // running animation.
                drawable.start()
                drawableWrapper.setAnimationDrawable(drawable)
                onAnimationDrawableCreated(drawable)
                return true
            }
        }
        return false
    }

    /**
     * Widens the drawing bounds beyond the image size. Example with 40x40: a Twitter emoji gives
     * 46x40; other emojis give 44x40 when the width is not fixed, and 40x40 when it is. Fractions
     * are truncated by toInt.
     */
    private fun calcBounds(isTwitterEmoji: Boolean, finalWidth: Float, finalHeight: Float, drawBoundsWidthFixed: Boolean)
            : Pair<Int, Int> {
        val realFinalWidth: Int
        val realFinalHeight: Int
        if (isTwitterEmoji) {
            val customOffsetRate = 1.150f
            realFinalWidth = (finalWidth * customOffsetRate).toInt()
            realFinalHeight = finalHeight.toInt()
        } else {
            val customOffsetRate = 1.000f
            // 幅固定でなければ横幅に少し余裕を持たせる
            realFinalWidth = if (drawBoundsWidthFixed) {
                (finalWidth * customOffsetRate).toInt()
            } else {
                (finalWidth * 1.1f).toInt()
            }
            realFinalHeight = (finalHeight * customOffsetRate).toInt()
        }

        return Pair(realFinalWidth, realFinalHeight)
    }

    /**
     * The flag is read at each call, so requests built before and after a toggle may use different
     * loaders. The animation branch needs the application object to implement AppBaseInterface.
     */
    private fun resolveImageLoader(context: Context): ImageLoader {
        return if (TPConfig.enableAnimationEmoji.value) {
            (context.applicationContext as AppBaseInterface).imageLoaderForAnimation
        } else {
            Coil.imageLoader(context)
        }
    }

    /**
     * Full load with Coil's default cache policies. The target callback stores the drawable in a
     * local, and the listener's onSuccess reads that local, so the listener depends on the
     * target's onSuccess having run first.
     */
    private fun loadFromDiskOrNetworkAsync(
        context: Context,
        imageUrl: String,
        lifecycleOwner: LifecycleOwner,
        imageWidth: Float,
        imageHeight: Float,
        drawableWrapper: MyDrawableWrapper
    ) {
        val imageLoader = resolveImageLoader(context)
        val getRequest = ImageRequest.Builder(context)
            .data(imageUrl)
            .lifecycle(lifecycleOwner)

        // Set the target to onSuccess
        var drawable: Drawable? = null
        getRequest.target(
            onStart = { loadingDrawable: Drawable? -> },
            onSuccess = { loadedDrawable: Drawable ->
                drawable = loadedDrawable
            },
            onError = { error: Drawable? -> }
        )

        // Listener
        getRequest.listener(
            onStart = {
            },
            onSuccess = { request, result ->
                // データソース
                val dataSource = result.dataSource

                val safeDrawable = drawable

                safeDrawable?.let {
                    // Intrinsic pixel size of the decoded image, compared with the requested box
                    // to detect a non-square image.
                    val drawableWidth = it.intrinsicWidth
                    val drawableHeight = it.intrinsicHeight

                    // サイズ補正の必要があるか
                    var newImageWidth = imageWidth
                    var layoutRequired = false
                    // Correction happens only when a square box was requested and the image is not
                    // square. Example: box 40x40, image 120x60 gives width 120*40/60 = 80. The
                    // width 80x40 is cached per URL and layoutRequired asks the subclass to lay
                    // out again.
                    if (imageWidth == imageHeight) {
                        if (drawableWidth != drawableHeight) {
                            // 横幅指定なし

                            // アスペクト比が同じになるように補正
                            val realImageWidth = drawableWidth.toFloat() * imageWidth / drawableHeight
                            newImageWidth = realImageWidth
                            layoutRequired = true

                            // 保存（キャッシュ）
                            EmojiImageGetterUtil.misskeyEmojiImageSizeRepository.put(
                                imageUrl,
                                EmojiPixelSize(realImageWidth.toInt(), imageHeight.toInt())
                            )

                            // 遅延保存予約
                            EmojiImageGetterUtil.misskeyEmojiImageSizeRepository.reserveToSave(lifecycleOwner.lifecycleScope)
                        }
                    }

                    // Animated drawables are kept as they are, while static ones are rasterized at
                    // the corrected size.
                    if (collectAnimationDrawable(it, drawableWrapper)) {
                        debugLog(logger, "絵文字取得完了2: アニメーション用Drawable生成済みなのでタイマーで自動描画: url[$imageUrl] from[$dataSource]")
                    } else {

                        // Rasterizing runs on Default, and the wrapper swap plus onAfterLoaded run
                        // back on Main, tied to the owner's lifecycle.
                        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            // 再レンダリング
                            val bitmap = withContext(Dispatchers.Default) {
                                convertDrawableToBitmap(
                                    it,
                                    newImageWidth,
                                    imageHeight,
                                    imageUrl,
                                    resolveImageLoader(context).defaults.allowRgb565
                                )
                            }

                            debugLog(
                                logger,
                                "絵文字取得完了2: 再レンダリング: url[$imageUrl] from[$dataSource], " +
                                        "drawableSize[${drawableWidth}x$drawableHeight], " +
                                        "予想サイズ[${imageWidth}x$imageHeight], " +
                                        "bitmapSize[${newImageWidth}x$imageHeight]"
                            )


                            // DrawableWrapper にセットして再描画
                            val isTwitterEmoji = imageUrl.startsWith("https://abs.twimg.com/emoji/v2/72x72/")
                            // Replaces the placeholder; the wrapper keeps the bounds chosen in
                            // getDrawable.
                            replaceDrawableWrapperAndRedraw(
                                drawableWrapper,
                                bitmap,
                                isTwitterEmoji,
                                layoutRequired,
                                imageUrl,
                                dataSource
                            )
                        }
                    }

                    // Releases this URL in the shared counter so other requests waiting on it can
                    // continue. This runs right after the coroutine is launched, not after the
                    // bitmap is swapped in.
                    LoadingEmojiImageCounter.delete(imageUrl)
                }
            },
            onError = { request, result ->
                // 失敗
                val throwable = result.throwable
                logger.ee("絵文字取得失敗: url[$imageUrl] : ${throwable.localizedMessage}", throwable)

                LoadingEmojiImageCounter.delete(imageUrl)
            },
            onCancel = { request ->
                // キャンセル
                logger.dd { "絵文字取得キャンセル: url[$imageUrl]" }

                LoadingEmojiImageCounter.delete(imageUrl)
            }
        )

        // リクエスト
        val request = getRequest.build()
        // Asynchronous; results arrive only through the callbacks above.
        imageLoader.enqueue(request)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun convertDrawableToBitmap(
        drawable: Drawable,
        imageWidth: Float,
        imageHeight: Float,
        imageUrl: String,
        allowRgb565: Boolean
    ): Bitmap {
        // Null after the activity is collected, which makes the companion use a scale of 1.
        val context: Context? = mActivityRef.get()
        val densityDpi: Int? = context?.resources?.displayMetrics?.densityDpi

        return Companion.convertDrawableToBitmap(drawable, imageWidth, imageHeight, densityDpi, allowRgb565)
    }

    /**
     * Defaults to body size with unit width and height and a bounds width that is not fixed.
     */
    override fun getDrawable(imageUrl: String): Drawable? {
        return getDrawable(imageUrl, EmojiSizeType.Body, 1f, 1f, false)
    }

    /**
     * Returns either the final drawable or a placeholder wrapper that is filled later; callers
     * must keep the returned object because later redraws go through it.
     */
    override fun getDrawable(
        imageUrl: String,
        emojiSizeType: EmojiSizeType,
        width: Float,
        height: Float,
        drawBoundsWidthFixed: Boolean
    ): Drawable? {
        @Suppress("UNUSED_VARIABLE")
        val start = System.currentTimeMillis()
        debugLog(logger, "絵文字取得: start[$imageUrl]")
        // No activity means no context for loading, so null is returned.
        val activity = mActivityRef.get() ?: return null
        @Suppress("LocalVariableName")
        val _mFontSize = mFontSize

        // Twitter emoji URLs get different sizing, wider bounds and their own gravity handling.
        val isTwitterEmoji = imageUrl.startsWith("https://abs.twimg.com/emoji/v2/72x72/")
        val imageSize = EmojiImageGetterUtil.resolveImageSize(
            activity,
            _mFontSize,
            isTwitterEmoji,
            imageUrl,
            emojiCustomZoomRate,
            maxWidth,
            emojiSizeType,
            width,
            height
        )
        val finalWidth: Float = imageSize.first
        val finalHeight: Float = imageSize.second

        // 描画用
        val newBounds = calcBounds(isTwitterEmoji, finalWidth, finalHeight, drawBoundsWidthFixed)
        // Bounds used for layout; they may be wider than the bitmap size in finalWidth and
        // finalHeight.
        val realFinalWidth: Int = newBounds.first
        val realFinalHeight: Int = newBounds.second

        // Both locals are captured by the request callbacks. Which one is set when the callbacks
        // run tells whether the result came in before enqueue returned.
        var savedDrawableWrapper: MyDrawableWrapper? = null
        var savedDrawable: Drawable? = null
        var from = "DISK_OR_NETWORK"

        var newResultDrawable: Drawable? = null
        // Disk and network are disabled, so a memory miss fails and reaches onError instead of
        // loading.
        val cachePolicy = CachePolicy.DISABLED

        // メモリキャッシュのみを対象にしたリクエスト
        val newRequest = ImageRequest.Builder(activity)
            .data(imageUrl)
            .lifecycle(activity)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(cachePolicy)
            .diskCachePolicy(cachePolicy)
            .target(
                onStart = { drawable ->
                },
                onSuccess = { loadedDrawable ->
                    newResultDrawable = loadedDrawable

                    if (loadedDrawable !is BitmapDrawable) {
                        // Only logged; the drawable is still rasterized below through toBitmap.
                        logger.ww("APNG: memory cache から取得したが BitmapDrawable ではない: $imageUrl ${loadedDrawable.javaClass}")
                    }
                },
                onError = { drawable ->
                }
            )
            .listener(
                onStart = {
                },
                onCancel = {
                },
                onError = { request, result ->
                    debugLog(logger, "絵文字取得: DISK or NETWORK リクエスト開始 url[$imageUrl]")

                    // 失敗：非同期で取得する
                    val drawableWrapper = savedDrawableWrapper
                    if (drawableWrapper == null) {
                        // Reached when the error fires before the placeholder is created, which
                        // leaves nothing to fill later.
                        logger.ee("wrapper を返していないので続行不可: url[$imageUrl]")
                        return@listener
                    }

                    activity.lifecycleScope.launch(Dispatchers.Default) {
                        // When the counter reports the URL as already loading, this request waits
                        // for that load. Otherwise it sleeps for a staggered delay before loading.
                        val loading = LoadingEmojiImageCounter.addLoadingImage(imageUrl)
                        if (!loading) {
                            // 待機時間は読み込み中の数に応じて増やし、3000ms を上限とする
                            val baseInterval = 50L
                            val coeffInterval = 950L
                            val plusMaxInterval = 200L
                            val maxInterval = 3000L
                            val countFactorFix = 10.0f
                            // Example: with 10 URLs loading, 10*950/10 = 950, plus 50, plus a
                            // random 50..200, gives 1050 to 1200 ms. With 40 loading, the value
                            // exceeds 3000 and is capped there.
                            val waitTimeMillis = (LoadingEmojiImageCounter.loadingImageUrlCountSize * coeffInterval / countFactorFix + baseInterval + (baseInterval..plusMaxInterval).random())
                                .toLong().coerceIn(0L, maxInterval)

                            delay(waitTimeMillis)
                        } else {
                            debugLog(
                                logger,
                                "絵文字取得中なので待機開始：loadingCount[${LoadingEmojiImageCounter.queueCount(imageUrl)}] [$imageUrl]"
                            )

                            // Loadingカウントで待つのではなく、Drawable の取得が完了するか timeout するまで待つ
                            val completed = LoadingEmojiImageCounter.waitUntilLoadedOrTimeout(imageUrl)
                            // A timeout is only logged; the load below still runs.
                            if (completed) {
                                debugLog(logger, "絵文字取得開始(待機完了) [$imageUrl]")
                            } else {
                                // タイムアウト。ログを出力して続行
                                logger.ee("絵文字取得完了待機のタイムアウト(待機中=${LoadingEmojiImageCounter.loadingImageUrlCountSize}): url[$imageUrl]")
                            }
                        }

                        // ダウンロードの開始・待機完了を問わず続行する
                        loadFromDiskOrNetworkAsync(
                            activity,
                            imageUrl,
                            activity,
                            finalWidth,
                            finalHeight,
                            drawableWrapper
                        )
                    }
                },
                onSuccess = { request, result ->
                    // 取得済み
                    val dataSource = result.dataSource
                    from = dataSource.name

                    val drawable = newResultDrawable

                    drawable?.let {
                        // 再レンダリング
                        val newBitmap = convertDrawableToBitmap(
                            it,
                            finalWidth,
                            finalHeight,
                            imageUrl,
                            resolveImageLoader(activity).defaults.allowRgb565
                        )

                        // Null means this success ran before the placeholder was created, so the
                        // bitmap is returned directly as savedDrawable.
                        val drawableWrapper = savedDrawableWrapper
                        if (drawableWrapper == null) {
                            debugLog(
                                logger,
                                "絵文字取得完了: 直接レンダリング: url[$imageUrl] from[$dataSource], size[${newBitmap.width}x${newBitmap.height}], drawable[${result.drawable.javaClass}]"
                            )

                            // DrawableWrapperではなく直接描画可能なBitmapDrawableを返す
                            @Suppress("DEPRECATION")
                            savedDrawable = BitmapDrawable(newBitmap).fixGravity(isTwitterEmoji)
                        } else {
                            // DrawableWrapper にセットして再描画
                            debugLog(
                                logger,
                                "絵文字取得完了: なぜか drawableWrapper が作られているので間接レンダリング: url[$imageUrl] from[$dataSource], size[${newBitmap.width}x${newBitmap.height}]"
                            )

                            // layoutRequired is false because the size was already resolved before
                            // the request.
                            replaceDrawableWrapperAndRedraw(
                                drawableWrapper,
                                newBitmap,
                                isTwitterEmoji,
                                false,
                                imageUrl,
                                dataSource
                            )
                        }
                    }
                }
            )
            .build()

        // A memory hit can complete before this returns, filling savedDrawable; otherwise the
        // callbacks run later.
        resolveImageLoader(activity).enqueue(newRequest)

        // Still null means no synchronous result, so the placeholder wrapper is returned and later
        // updated through savedDrawableWrapper.
        if (savedDrawable == null) {
            debugLog(logger, "キャッシュがなかったので DrawableWrapper 返却")

            // キャッシュから同期的に取得できなかった場合は空の Drawable を持つ wrapper を返す
            val dummyDrawableWrapper = MyDrawableWrapper(getBlankImageDrawable(activity))
            savedDrawableWrapper = dummyDrawableWrapper
            savedDrawable = dummyDrawableWrapper
        }

        // サイズ設定
        val drawable = savedDrawable
        // The layout size from calcBounds applies to either the direct bitmap or the placeholder.
        drawable?.setBounds(0, 0, realFinalWidth, realFinalHeight)

        debugLog(logger, "絵文字取得: 準備完了[$from] [$imageUrl]")
        return drawable
    }

    /**
     * Wraps the bitmap, sizes it to the wrapper's current bounds so the inline size stays the
     * same, then tells the subclass to redraw.
     */
    private fun replaceDrawableWrapperAndRedraw(
        drawableWrapper: MyDrawableWrapper,
        newBitmap: Bitmap,
        isTwitterEmoji: Boolean,
        layoutRequired: Boolean,
        imageUrl: String,
        dataSource: DataSource
    ) {
        @Suppress("DEPRECATION")
        val drawable = BitmapDrawable(newBitmap).fixGravity(isTwitterEmoji)
        drawableWrapper.drawable = drawable

        // サイズ合わせ
        val currentBounds = drawableWrapper.bounds
        drawableWrapper.drawable?.setBounds(0, 0, currentBounds.width(), currentBounds.height())

        @Suppress("SENSELESS_COMPARISON")
        onAfterLoaded(newBitmap != null, layoutRequired)
    }

    companion object {
        /**
         * Scales by screen density only for a BitmapDrawable whose bitmap has a nonzero density,
         * or when allowRgb565 is true. Example: densityDpi 480 gives 480/160 = 3, so a 40x40
         * request becomes a 120x120 bitmap.
         */
        fun convertDrawableToBitmap(
            drawable: Drawable,
            imageWidth: Float,
            imageHeight: Float,
            densityDpi: Int?,
            allowRgb565: Boolean
        ): Bitmap {
            var scale = 1.0f
            if (densityDpi != null &&
                drawable is BitmapDrawable &&
                (drawable.bitmap.density != 0 || allowRgb565)
            ) {
                // 画面密度に合わせて拡大する
                scale = densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
            }

            // Clamped to at least 1 pixel so toBitmap never gets a zero or negative size.
            val w = max(1, (imageWidth * scale).toInt())
            val h = max(1, (imageHeight * scale).toInt())
            return drawable.toBitmap(width = w, height = h)
        }
    }

    init {
        mActivityRef = WeakReference(activity)
        // Only activities implementing FennoRiaInterface provide a logger; others get an empty
        // prefix.
        logger = if (activity is FennoRiaInterface) {
            activity.logger
        } else {
            // Activities that do not implement FennoRiaInterface log with an empty prefix.
            MyLogger("")
        }
    }
}
