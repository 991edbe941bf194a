/*
 * Shows an avatar image in an ImageView and then draws avatar decorations over it, stacking the
 * ImageView's state in two tags: the plain tag holds the URL currently owned by the view, and the
 * decoration_image_loading_state tag holds a LoadingState value. render decides from those tags
 * whether to start, enqueues the main image through Coil, and either shows it alone or hands it to
 * prepareRenderDecorations. Decorations are first requested from Coil's memory cache only, and
 * after a short delay any that are still missing are loaded from any source. Every asynchronous
 * callback re-checks that the view's tag still equals mainImageUrl, so a view reused for another
 * image is never drawn over with stale results.
 */
package com.fennoria.core_fediverse.presenter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ImageLoader
import coil.decode.DataSource
import coil.network.HttpException
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.target.Target
import coil.transform.CircleCropTransformation
import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.ui.LoadingEmojiImageCounter
import com.fennoria.core_fediverse.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.ui.MisskeyDecorationDrawable
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.AvatarDecoration

/**
 * One renderer serves one image URL and one ImageView. wholeScale is passed unchanged to every
 * MisskeyDecorationDrawable it builds.
 */
class DecorationRenderer(
    val logger: MyLogger,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val mainImageUrl: String,
    private val decorations: List<AvatarDecoration>?,
    private val imageView: ImageView,
    private val imageSizeDip: Int,
    private val wholeScale: Float = 1.3f
) {
    /**
     * Numbers instances in creation order from the shared companion counter; used only as a log
     * prefix so interleaved loads can be told apart.
     */
    val instanceNumber = ++sInstanceCounter

    /**
     * The Int values are what is stored in the view's loading-state tag, so changing them changes
     * how existing tags are read.
     */
    enum class LoadingState(val value: Int) {
        READY(0),
        LOADING(1),
        LOADED(2),
        FAILED(3)
    }

    /**
     * Gates ddTrace; while false, ddTrace writes nothing.
     */
    private var useDebugLog = false

    /**
     * A missing tag, a non-Int tag or an Int matching no entry all read as READY, so a fresh view
     * always starts a load.
     */
    private fun getCurrentLoadingState(): LoadingState {
        val state =
            imageView.getTag(com.fennoria.core_fediverse.R.id.decoration_image_loading_state) as? Int
        return LoadingState.values().find { state != null && it.value == state }
            ?: LoadingState.READY
    }

    /**
     * Skips only when the view already belongs to mainImageUrl and is LOADING or LOADED; FAILED
     * and READY reload. A view tagged with another URL, such as a recycled row, always loads.
     */
    fun render() {
        val loadingState = getCurrentLoadingState()
        if (imageView.tag == mainImageUrl) {
            logger.dd { "TAGCHECK:State[$loadingState] $mainImageUrl" }
            when (loadingState) {
                LoadingState.LOADING -> {
                    ddTrace(logger, "TAGCHECK:既にローディング中なのでスキップ: $mainImageUrl")
                    return
                }

                LoadingState.LOADED -> {
                    ddTrace(logger, "TAGCHECK:既にロード済みなのでスキップ: $mainImageUrl")
                    return
                }

                LoadingState.FAILED -> {
                    ddTrace(logger, "TAGCHECK:ロード失敗しているので再ロード: $mainImageUrl")
                }

                LoadingState.READY -> {
                    ddTrace(logger, "TAGCHECK:初期状態なのでロード開始: $mainImageUrl")
                }
            }
        } else {
            ddTrace(
                logger,
                "TAGCHECK:ImageViewのタグが違うのでロード開始[${imageView.tag}]: $mainImageUrl"
            )
        }

        // Hidden until the main image arrives so the previous owner's picture is not shown under
        // the new tag.
        imageView.visibility = View.INVISIBLE
        // Claiming the tag before launching is what lets every later callback detect that the view
        // has since been reassigned.
        imageView.tag = mainImageUrl

        // ロード中にしておく
        imageView.setTag(
            com.fennoria.core_fediverse.R.id.decoration_image_loading_state,
            LoadingState.LOADING.value
        )

        // Coil's callbacks touch the ImageView, so the work starts on the main dispatcher; the
        // coroutine ends once the request is enqueued.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            loadImageFromAnySource(
                mainImageUrl,
                TPConfig.useRoundedThumbnail.value
            ) { _, mainDrawable ->
                // ロード完了時に ImageView のtag が変わっていたら更新しない
                val currentTag = imageView.tag
                // A newer render call for another URL owns the view now; drawing here would
                // overwrite its image.
                if (currentTag != mainImageUrl) {
                    logger.ww("[$instanceNumber]画像ロード完了時にタグが変わっているので描画しない: $mainImageUrl")
                    return@loadImageFromAnySource
                }

                imageView.visibility = View.VISIBLE

                // Only a null list takes this shortcut; an empty list goes through the decoration
                // path and is marked LOADED there.
                if (decorations == null) {
                    // デコレーションなし
                    imageView.setImageDrawable(mainDrawable)

                    // フラグ Loaded
                    imageView.setTag(
                        com.fennoria.core_fediverse.R.id.decoration_image_loading_state,
                        LoadingState.LOADED.value
                    )
                    return@loadImageFromAnySource
                }

                // デコレーション付きの場合

                // 先にベースを表示
                prepareRenderDecorations(mainDrawable)
            }
        }
    }

    /**
     * Shows the main image at once inside a MisskeyDecorationDrawable whose entries have no
     * drawable yet, then starts filling them in.
     */
    private fun prepareRenderDecorations(mainDrawable: Drawable) {
        decorations ?: return

        val loadedDecorations = arrayListOf<MisskeyDecorationDrawable.Decoration>()
        // At most the first 10 decorations are used; with 12 in the list, indexes 10 and 11 are
        // ignored here and in every later loop.
        val availableDecorationCount = decorations.size.coerceAtMost(10)
        for (i in 0 until availableDecorationCount) {
            val decoration = decorations[i]
            loadedDecorations.add(MisskeyDecorationDrawable.Decoration(
                decorationDrawable = null,
                url = decoration.url,
                angle = decoration.angle?.toFloat(),
                flipH = decoration.flipH,
                offsetX = decoration.offsetX,
                offsetY = decoration.offsetY
            ))
        }

        // The same list instance is later mutated by addAndRenderDecorations, which builds a fresh
        // drawable around it each time.
        val render = MisskeyDecorationDrawable(mainDrawable, loadedDecorations, wholeScale)
        ddTrace(logger, "デコレーション合成完了(メイン画像のみ)")
        imageView.setImageDrawable(render)

        // Not awaited, so this method returns while the decoration images are still loading.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // 最大10個のデコレーション画像をmain threadで同時ダウンロード
            loadAndRenderDecorations(mainDrawable, loadedDecorations, availableDecorationCount)
        }
    }

    /**
     * Two passes: first a memory-only request per decoration, then after 100 ms a full load for
     * each entry still empty, with a 200 ms pause before each. For example, with 3 decorations
     * where 2 come from memory, readyCount is 2 < 3, so only the third entry goes to the second
     * pass.
     */
    private suspend fun loadAndRenderDecorations(
        mainDrawable: Drawable,
        decoratedDrawables: ArrayList<MisskeyDecorationDrawable.Decoration>,
        maxDecorations: Int
    ) {
        decorations ?: return

        // デコレーション画像をロード
        for (i in 0 until maxDecorations) {
            // Checked once per decoration because the view may be reassigned between iterations.
            val currentTag = imageView.tag
            if (currentTag != mainImageUrl) {
                logger.ww("デコレーション設定時にタグが変わっているので描画しない: $mainImageUrl")
                return
            }

            val decoration = decorations[i]
            // Enqueues and returns; the callback fills the entry later, possibly after the 100 ms
            // check below.
            loadDecorationImageFromMemory(decoration.url) { dataSource, decorationDrawable ->
                // デコレーショングループに追加
                addAndRenderDecorations(
                    decoratedDrawables,
                    decoration,
                    decorationDrawable,
                    mainDrawable,
                    dataSource,
                    maxDecorations
                )
            }
        }

        // Gives the memory-cache callbacks time to arrive before counting them.
        delay(100)
        val readyCount = decoratedDrawables.count { it.decorationDrawable != null }
        // With an empty decoration list maxDecorations is 0, so 0 >= 0 marks LOADED straight away.
        if (readyCount >= maxDecorations) {
            imageView.setTag(
                com.fennoria.core_fediverse.R.id.decoration_image_loading_state, LoadingState.LOADED.value
            )
            return
        }

        // デコレーション画像を遅延ロード
        for (i in 0 until maxDecorations) {
            // Indexes match decorations because prepareRenderDecorations added entries in the same
            // order.
            if (decoratedDrawables[i].decorationDrawable == null) {
                // まだnullの場合だけロード
                delay(200)
            } else {
                continue
            }

            // Re-checked after the delay, since the view may have changed while suspended.
            val currentTag = imageView.tag
            if (currentTag != mainImageUrl) {
                logger.ww("デコレーション設定時(遅延後)にタグが変わっているので描画しない: $mainImageUrl")
                return
            }

            val decoration = decorations[i]
            // No circle crop here; only the main image is rounded.
            loadImageFromAnySource(decoration.url, false) { dataSource, decorationDrawable ->
                // デコレーショングループに追加
                addAndRenderDecorations(
                    decoratedDrawables,
                    decoration,
                    decorationDrawable,
                    mainDrawable,
                    dataSource,
                    maxDecorations
                )

                // LOADED is set by whichever delayed load completes the set, so it depends on
                // every entry being filled.
                val readyCountAfterLoad = decoratedDrawables.count { it.decorationDrawable != null }
                if (readyCountAfterLoad >= maxDecorations) {
                    // フラグ Loaded
                    imageView.setTag(
                        R.id.decoration_image_loading_state,
                        LoadingState.LOADED.value
                    )
                }
            }
        }
    }

    /**
     * Called from Coil callbacks in either pass; each call rebuilds the composite so partial
     * progress is shown.
     */
    private fun addAndRenderDecorations(
        decoratedDrawables: ArrayList<MisskeyDecorationDrawable.Decoration>,
        decoration: AvatarDecoration,
        decorationDrawable: Drawable,
        mainDrawable: Drawable,
        dataSource: DataSource,
        maxDecorations: Int
    ) {
        // 指定のurlのgroupに追加する
        val currentTag = imageView.tag
        if (currentTag != mainImageUrl) {
            logger.ww("デコレーション設定時(ロード後)にタグが変わっているので描画しない: $mainImageUrl")
            return
        }

        // Every entry with the same URL is filled, so a decoration listed twice is completed by
        // one load.
        for (j in decoratedDrawables.indices) {
            if (decoration.url == decoratedDrawables[j].url) {
                decoratedDrawables[j] = decoratedDrawables[j].copy(
                    decorationDrawable = decorationDrawable
                )
            }
        }

        // メイン画像とデコレーションを合成
        val render = MisskeyDecorationDrawable(mainDrawable, decoratedDrawables, wholeScale)

        // 画像入れ替え
        val readyCount = decoratedDrawables.count { it.decorationDrawable != null }
        // dataSource shows whether this decoration came from memory, disk or network.
        ddTrace(logger, "デコレーション合成完了($dataSource): ($readyCount/$maxDecorations), $mainImageUrl")
        imageView.setImageDrawable(render)
    }

    /**
     * Enqueues a Coil request and reports the resized drawable through onSuccess when it arrives.
     * Concurrent requests for one URL are coordinated through LoadingEmojiImageCounter: a caller
     * that finds the URL already in flight waits for it (or times out) and then enqueues its own
     * request.
     */
    private suspend fun loadImageFromAnySource(
        imageUrl: String, isRounded: Boolean,
        onSuccess: (DataSource, Drawable) -> Unit
    ) {
        // ロード中かチェック
        val loadingEmojiImageCounter = LoadingEmojiImageCounter
        // By this use, addLoadingImage returns false when the URL was not already being loaded.
        val isFreshQueue = !loadingEmojiImageCounter.addLoadingImage(imageUrl)
        if (isFreshQueue) {
            // 新規
            logger.dd { "[$instanceNumber]絵文字取得開始(新規ロード) [$imageUrl]" }
        } else {
            // 同一urlで取得中
            logger.dd { "[$instanceNumber]絵文字取得中なので待機開始：loadingCount[${loadingEmojiImageCounter.queueCount(imageUrl)}] [$imageUrl]" }
            // Proceeds to load after a timeout as well as after completion; only the log differs.
            val isCompleted = loadingEmojiImageCounter.waitUntilLoadedOrTimeout(imageUrl)
            if (isCompleted) {
                logger.dd { "[$instanceNumber]絵文字取得開始(待機完了) [$imageUrl]" }
            } else {
                logger.ee("[$instanceNumber]絵文字取得完了待機のタイムアウト: url[$imageUrl]")
            }

            // ずっと待っていた場合は呼び出し元での使用済み判定が必要
            val currentTag = imageView.tag
            // After a long wait the view may belong to another image, so nothing is enqueued in
            // that case.
            if (currentTag != mainImageUrl) {
                logger.ww("[$instanceNumber]ロード完了待機後にタグが変わっているので描画しない: $mainImageUrl")
                return
            }
        }

        // Uses the shared app-wide loader, so requests share its memory cache.
        val imageLoader = Coil.imageLoader(context)
        @Suppress("DEPRECATION")
        val requestBuilder = ImageRequest.Builder(context)
            .data(imageUrl)
            .lifecycle(lifecycleOwner)
        // Written by the target and read by the listener, which relies on the target's onSuccess
        // running first.
        var loadedDrawable: Drawable? = null
        requestBuilder.target(object : Target {
            override fun onSuccess(result: Drawable) {
                loadedDrawable = result
            }

            override fun onError(error: Drawable?) {}
            override fun onStart(placeholder: Drawable?) {}
        })

        requestBuilder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {}
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                val dataSource = result.dataSource
                logger.dd { "[$instanceNumber]画像ロード成功($dataSource), url[$imageUrl]" }

                // When the target has not stored a drawable, onSuccess is not called, but the URL
                // is still released below.
                if (loadedDrawable == null) {
                    // target の onSuccess がまだ呼ばれていない(論理エラー)
                    logger.ww("target がまだ呼ばれていない(論理エラー): $imageUrl")
                } else {
                    // メモリサイズ削減
                    val resizedDrawable = resizeDrawable(loadedDrawable!!, imageLoader)
                    onSuccess.invoke(dataSource, resizedDrawable)
                }

                // ロード完了フラグ
                loadingEmojiImageCounter.delete(imageUrl)
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                val e = result.throwable
                logger.ee("[$instanceNumber]画像ロード失敗: $imageUrl", e)
                // Only flips the state when this URL is the main image and the view still owns it;
                // decoration failures leave the state unchanged.
                markMainImageFailed(imageUrl)

                // ロード完了フラグ
                loadingEmojiImageCounter.delete(imageUrl)
            }

            override fun onCancel(request: ImageRequest) {
                logger.dd { "[$instanceNumber]画像ロードキャンセル: $imageUrl" }
                markMainImageFailed(imageUrl)

                // ロード完了フラグ
                loadingEmojiImageCounter.delete(imageUrl)
            }
        })

        // Set from TPConfig.useRoundedThumbnail by render; decorations always pass false.
        if (isRounded) {
            requestBuilder.transformations(CircleCropTransformation())
        }

        logger.dd { "[$instanceNumber]画像ロードリクエスト開始[$imageUrl]" }
        imageLoader.enqueue(requestBuilder.build())
    }

    /**
     * With disk and network caching disabled, this only succeeds when Coil already holds the image
     * in memory; a miss goes to onError and the entry stays empty for the delayed pass.
     */
    private fun loadDecorationImageFromMemory(
        imageUrl: String,
        onSuccess: (DataSource, Drawable) -> Unit
    ) {
        val imageLoader = Coil.imageLoader(context)
        @Suppress("DEPRECATION")
        val requestBuilder = ImageRequest.Builder(context)
            .data(imageUrl)
            .lifecycle(lifecycleOwner)
            .diskCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.DISABLED)
        // Same target-then-listener handoff as in loadImageFromAnySource.
        var loadedDrawable: Drawable? = null
        requestBuilder.target(object : Target {
            override fun onSuccess(result: Drawable) {
                loadedDrawable = result
            }

            override fun onError(error: Drawable?) {}
            override fun onStart(placeholder: Drawable?) {}
        })

        requestBuilder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {}
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                val dataSource = result.dataSource
                if (loadedDrawable == null) {
                    // target の onSuccess がまだ呼ばれていない(論理エラー)
                    logger.ww("target がまだ呼ばれていない(論理エラー): $imageUrl")
                } else {
                    // メモリサイズ削減
                    val resizedDrawable = resizeDrawable(loadedDrawable!!, imageLoader)
                    onSuccess.invoke(dataSource, resizedDrawable)
                }
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                val e = result.throwable
                // HTTP errors (the memory-only request's cache miss) are not logged. Other errors are.
                if (e is HttpException) {
                    // この種類のエラーはログに出さない
                } else {
                    logger.ee("[$instanceNumber]画像ロード失敗: $imageUrl", e)
                }
            }

            // A cancelled memory lookup leaves the entry null so the delayed pass can load it.
            override fun onCancel(request: ImageRequest) {}
        })

        imageLoader.enqueue(requestBuilder.build())
    }

    /**
     * Re-renders the decoded drawable into a square bitmap of imageSizeDip converted to pixels,
     * honoring the loader's RGB 565 default, so large sources are not kept in memory at full size.
     */
    private fun resizeDrawable(drawable: Drawable, imageLoader: ImageLoader): Drawable {
        val resizeInPixel = TkUtil.dipToPixel(context, imageSizeDip)
        val density = context.resources?.displayMetrics?.densityDpi
        val size = EmojiImageGetterBase.convertDrawableToBitmap(
            drawable,
            resizeInPixel.toFloat(),
            resizeInPixel.toFloat(),
            density,
            imageLoader.defaults.allowRgb565
        )
        // Created without Resources, so no density scaling is applied by the drawable itself.
        return BitmapDrawable(null, size)
    }

    /**
     * FAILED lets the next render call for the same URL retry instead of skipping.
     */
    private fun markMainImageFailed(imageUrl: String) {
        if (imageUrl == mainImageUrl && imageView.tag == mainImageUrl) {
            imageView.setTag(R.id.decoration_image_loading_state, LoadingState.FAILED.value)
        }
    }

    /**
     * Output carries the logger prefix plus the caller's method name.
     */
    private fun ddTrace(logger: MyLogger, s: String) {
        if (!useDebugLog) {
            return
        }
        MyLog.d(logger.getLogPrefix() + MyLog.getCallerMethodName() + " : " + s)
    }

    companion object {
        /**
         * Shared by every instance in the process; only incremented, never reset.
         */
        private var sInstanceCounter = 0
    }

}
