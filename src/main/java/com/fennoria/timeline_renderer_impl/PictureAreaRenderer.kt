/*
 * Renders one media thumbnail of a timeline row into an ImageView. It sizes the view as a
 * percentage of the given dimensions and sets a badge on the optional video mark view. render
 * reads the view's tag to decide whether the image is already shown or still loading. Otherwise it
 * starts a blurhash placeholder decode, or a load that resolves the real media URL, tries the
 * memory cache, then queues a delayed disk or network request. The view's tag is the shared state:
 * it holds loadingTag while work is pending and successTag when done, and every asynchronous step
 * checks it through tagChangedOrGone, so a view taken over by another URL or hidden meanwhile is
 * left alone.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import blurhash.BlurHashDecoder
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.target.Target
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.CoilUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance serves a single entry of renderMediaEntities, picked by i; i must be a valid index
 * into that list, or construction throws. blurredImage switches on both the blurhash placeholder
 * path and the blur transformation on cache and network loads.
 */
class PictureAreaRenderer(
    val renderer: TimelineRenderer,
    private val entityId: String,
    val imageView: ImageView,
    private val videoMark: ImageView?,
    private val holder: TimelineAdapterViewHolder,
    renderMediaEntities: List<RenderMediaEntity>,
    i: Int,
    screenName: String,
    private val photoSizePercent: Int,
    val blurredImage: Boolean
) {
    /**
     * Lazy, so the owner is resolved when the first coroutine or request needs it. A fragment's
     * viewLifecycleOwner is preferred, which means work is cancelled with the fragment's view
     * rather than the fragment itself. Without a fragment, mActivity must implement LifecycleOwner
     * or the cast throws.
     */
    val lifecycleOwner by lazy {
        if (renderer.mFragment != null) {
            renderer.mFragment!!.viewLifecycleOwner
        } else {
            renderer.mActivity as LifecycleOwner
        }
    }
    private val renderMediaEntity = renderMediaEntities[i]

    private val imageUrl = renderMediaEntity.url
    /**
     * holder.currentPosition is captured once at construction, so the logged row number is the
     * position at that time, not when a later async step logs.
     */
    private val logPrefix = "PictureAreaRenderer[R${holder.currentPosition}I${i}][@$screenName][$imageUrl] "
    val logger = MyLogger(renderer.logger.getLogPrefix() + logPrefix)

    /**
     * The image URL doubles as the view tag while loading. Two renderers for the same URL
     * therefore share a tag and cannot tell each other's pending work apart.
     */
    val loadingTag = imageUrl
    /**
     * A distinct tag for a finished view. It is derived from loadingTag, so it stays unique per
     * URL; the async checks compare against loadingTag, which means once successTag is set any
     * later completion for the same load sees TAG_CHANGED and does nothing.
     */
    val successTag: String = loadingTag + "(success)"

    /**
     * Result of tagChangedOrGone. TAG_CHANGED means the view now belongs to other work; GONE means
     * it was hidden while this work was pending; ENABLED means this load may still write to the
     * view.
     */
    enum class ImageViewTagVisibilityState {
        TAG_CHANGED,
        GONE,
        ENABLED,
    }

    /**
     * Scales both sides by photoSizePercent with integer division, e.g. width 600 at 50 percent
     * gives 300, and 333 at 33 percent gives 109. Every return path still calls
     * setVideoMarkWithSize, so size and badge are refreshed even when the image is not reloaded.
     */
    fun render(width: Int, height: Int) {
        val measuredWidth = width * photoSizePercent / 100
        val measuredHeight = height * photoSizePercent / 100
        val currentActivity = renderer.mActivity

        setExtAltText(imageView, renderMediaEntity.extAltText)

        // On a supplementary pass (skipPhotoRendering) a finished view is only made visible again,
        // never reloaded, even if it was GONE.
        if (holder.skipPhotoRendering && imageView.tag == successTag) {
            logger.dd { "補完レンダリングなので画像は再描画しない" }
            if (imageView.visibility == View.GONE) {
                imageView.visibility = View.VISIBLE
            }
            setVideoMarkWithSize(currentActivity, measuredWidth, measuredHeight)
            return
        }

        // A finished and visible view needs no work. A finished but hidden view falls through and
        // is loaded again.
        if (imageView.tag == successTag && imageView.visibility == View.VISIBLE) {
            logger.dd { "完了済みタグなのでスキップ" }
            setVideoMarkWithSize(currentActivity, measuredWidth, measuredHeight)
            return
        }

        // A load for this URL is already pending on this view, since prepare* sets the view
        // INVISIBLE rather than GONE. If the view was set GONE, the pending work will cancel
        // itself, so a fresh load starts here.
        if (imageView.tag == loadingTag && imageView.visibility != View.GONE) {
            logger.dd { "既に同一タグ, ローディング中なのでスキップする" }
            setVideoMarkWithSize(currentActivity, measuredWidth, measuredHeight)
            return
        }

        logger.dd { "画像ロード開始 旧tag[${imageView.tag}]" }

        // The blurhash path replaces the real image entirely; when it is taken no network load is
        // started by this class.
        if (renderMediaEntity.blurhash != null && blurredImage) {
            prepareImageViewWithBlurhash(measuredWidth, measuredHeight, renderMediaEntity.blurhash!!)
        } else {
            prepareImageView()
        }

        setVideoMarkWithSize(currentActivity, measuredWidth, measuredHeight)
    }

    private fun setExtAltText(
        imageView: ImageView,
        extAltText: String?
    ) {
        // The literal text "null" is treated the same as a missing or empty alt text. The
        // RoundAltImageView only receives a fixed "ALT" label, while the full text goes to
        // contentDescription.
        if (extAltText != "null" && extAltText != null && extAltText.isNotEmpty()) {
            logger.dd { "set extAltText[$extAltText]" }
            imageView.contentDescription = extAltText
            (this.imageView as? RoundAltImageView)?.setAltText("ALT")
        } else {
            imageView.contentDescription = null
            (this.imageView as? RoundAltImageView)?.setAltText(null)
        }
    }

    /**
     * Clears the old bitmap and any running fade first, so a reused view never flashes the
     * previous row's picture. It then claims the view with loadingTag and keeps it INVISIBLE, not
     * GONE, so the checks in render and tagChangedOrGone treat it as loading.
     */
    private fun prepareImageView() {
        imageView.setImageBitmap(null)
        if (imageView.animation != null) {
            logger.d { "clear animation, old tag[${imageView.tag}]" }
            imageView.clearAnimation()
        }
        if (TPConfig.disableImageHardwareRendering.value) {
            TkUtil.setViewLayerTypeToSoftware(imageView)
        }
        imageView.tag = loadingTag
        imageView.visibility = View.INVISIBLE
        // This runs after setExtAltText in render, so the alt description is blanked while loading
        // and is not restored by this class.
        imageView.contentDescription = ""

        // For these GIF URLs no load is started. The view stays INVISIBLE with loadingTag, so
        // later render calls skip it through the loading check.
        if (TkUtil.isTwitterGifImageUrl(imageUrl)) {
            return
        }

        // URL resolution may block, so it runs on IO. The coroutine belongs to lifecycleOwner and
        // stops when that lifecycle is destroyed.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val startMs = System.currentTimeMillis()
            getRawImageUrl(imageUrl).let { getRawImageUrl ->
                if (getRawImageUrl.errorMessage != null) {
                    logger.wwWithElapsedTime("エラー発生 [${getRawImageUrl.errorMessage}] [{elapsed}ms]", startMs)
                    withContext(Dispatchers.Main) {
                        setErrorMessage(getRawImageUrl.errorMessage!!)
                    }
                    return@launch
                }
                // No error message and no URL ends the load silently. The view stays INVISIBLE
                // with loadingTag.
                if (getRawImageUrl.actualUrl == null) {
                    logger.wwWithElapsedTime("実画像URL取得失敗のため画像ロード停止 [{elapsed}ms]", startMs)
                    return@launch
                }

                val actualUrl = getRawImageUrl.actualUrl!!
                if (imageUrl != actualUrl) {
                    logger.ddWithElapsedTime({ "実画像URL[$actualUrl] [{elapsed}ms]" }, startMs)
                }

                // 画像ロード開始
                withContext(Dispatchers.Main) {

                    // メモリキャッシュ確認
                    logger.d { "メモリキャッシュ確認開始" }
                    // The memory cache lookup is done on Main, and a hit is applied right away
                    // without the fade animation. It is still guarded by the tag check, because
                    // the resolution above may have taken long enough for the row to be reused.
                    val drawable = CoilUtil.loadFromMemoryCache(renderer.mActivity, actualUrl, blurredImage)
                    if (drawable != null) {
                        val tagChangedFlagA: ImageViewTagVisibilityState =
                            tagChangedOrGone(imageView, loadingTag)
                        when (tagChangedFlagA) {
                            ImageViewTagVisibilityState.TAG_CHANGED -> {
                                logger.d {
                                    "メモリキャッシュ取得完了：" +
                                            "メモリキャッシュ取得完了後にタグ変更を検出したので中止, " +
                                            "tag[${imageView.tag}], tag0[$loadingTag]"
                                }
                            }
                            ImageViewTagVisibilityState.GONE -> {
                                logger.d {
                                    "メモリキャッシュ取得完了：メモリキャッシュ取得完了後に表示状態変更を検出したので中止, " +
                                    "visibility[${TkUtil.visibilityToText(imageView.visibility)}]"
                                }
                                // The tag is overwritten so the hidden view no longer matches
                                // loadingTag or successTag, and the next render starts a fresh
                                // load.
                                imageView.tag = "canceled by visibility change(1)"
                            }
                            ImageViewTagVisibilityState.ENABLED -> {
                                logger.d { "メモリキャッシュ取得完了, target 設定 [${drawable.intrinsicWidth}x${drawable.intrinsicHeight}]" }
                                imageView.setImageDrawable(drawable)
                                imageView.visibility = View.VISIBLE
                                imageView.tag = successTag
                            }
                        }
                    } else {
                        logger.dWithElapsedTime({ "メモリキャッシュなし [{elapsed}ms]" }, startMs)

                        // ディスクもしくはネットから読み込み
                        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            loadFromDiskOrNetworkAsync(actualUrl, startMs)
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the blurhash into a small bitmap and shows it with the fade animation. The same
     * claim-the-view steps as prepareImageView run first, so render's loading check behaves the
     * same on both paths.
     */
    private fun prepareImageViewWithBlurhash(
        width: Int,
        height: Int,
        blurhash: String
    ) {
        imageView.setImageBitmap(null)
        if (imageView.animation != null) {
            logger.d { "clear animation, old tag[${imageView.tag}]" }
            imageView.clearAnimation()
        }
        imageView.tag = loadingTag
        imageView.visibility = View.INVISIBLE
        imageView.contentDescription = ""

        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val blurBitmap = withContext(Dispatchers.IO) {
                val startMs = System.currentTimeMillis()
                // blurhash は最大 100px でデコードする
                val drawingWidth = width.coerceAtMost(100)
                val drawingHeight = height.coerceAtMost(100)
                // Locking on the decoder class lets only one decode run at a time across all
                // renderers, whichever coroutine starts it.
                val blurBitmap = synchronized(BlurHashDecoder::class.java) {
                    BlurHashDecoder.decode(blurhash, drawingWidth, drawingHeight)
                }
                logger.ddWithElapsedTime({ "blurhashレンダリング完了: [${drawingWidth}x${drawingHeight}] [${blurhash}] [{elapsed}ms]" }, startMs)
                blurBitmap
            }
            // A null bitmap from the decoder leaves the view INVISIBLE with loadingTag.
            if (blurBitmap != null) {
                when (tagChangedOrGone(imageView, loadingTag)) {
                    ImageViewTagVisibilityState.TAG_CHANGED -> {
                        logger.dd { "blurhashレンダリング完了：タグ変更を検出したので中止, tag[${imageView.tag}], tag0[$loadingTag]" }
                    }
                    ImageViewTagVisibilityState.GONE -> {
                        logger.dd { "blurhashレンダリング完了：表示状態変更を検出したので中止, visibility[${TkUtil.visibilityToText(imageView.visibility)}]" }
                        imageView.tag = "canceled by visibility change(blurhash)"
                    }
                    ImageViewTagVisibilityState.ENABLED -> {
                        logger.dd { "blurhashレンダリング完了, target 設定" }
                        imageView.visibility = View.VISIBLE
                        imageView.setImageBitmap(blurBitmap)
                        imageView.tag = successTag

                        setAlphaAnimation()
                    }
                }
            }
        }
    }

    /**
     * The fade runs from 0.1 to full opacity over 500 ms and only when the config flag is on.
     * Because the listener checks the tag only at the end, a view that was taken over during the
     * fade is hidden then.
     */
    private fun setAlphaAnimation() {
        if (TPConfig.useImageAlphaAnimation.value) {
            val animation = AlphaAnimation(0.1f, 1.0f)
            animation.duration = 500
            imageView.animation = animation
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    if (imageView.tag != successTag) {
                        // アニメーション中にスクロールオーバーしていたら消す
                        logger.d {
                            "アニメーション中にスクロールオーバーしていたので消す" +
                                    ", tag[${imageView.tag}]" +
                                    ", successTag[$successTag]"
                        }
                        imageView.visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

    /**
     * Only an Unknown entity that the dispatcher classifies as OFFICIAL_OLD_GIF gets a fixed 48 dp
     * square; every other type uses the measured percentage size.
     */
    private fun setVideoMarkWithSize(activity: Context, width: Int, height: Int) {
        setVideoMark(renderMediaEntity, videoMark).let { type ->
            val lp = imageView.layoutParams
            if (type == MediaUrlType.OFFICIAL_OLD_GIF) {
                val gifViewSize = TkUtil.dipToPixel(activity, 48f).toInt()
                lp.width = gifViewSize
                lp.height = gifViewSize
            } else {
                lp.width = width
                lp.height = height
            }
            imageView.layoutParams = lp
        }
    }

    /**
     * Typed entities decide the badge directly and return null. Only Unknown asks the dispatcher
     * for a MediaUrlType and returns it, and that return value is what drives the special sizing
     * in setVideoMarkWithSize.
     */
    private fun setVideoMark(
        renderMediaEntity: RenderMediaEntity,
        videoMark: ImageView?
    ): MediaUrlType? {
        val activity = renderer.mActivity
        when (renderMediaEntity.type) {
            RenderMediaEntity.Type.APNG, RenderMediaEntity.Type.AnimatedGif -> {
                videoMark?.visibility = View.VISIBLE
                videoMark?.setImageDrawable(TPIcons.videoMarkGif.toDrawable(activity))
                return null
            }
            RenderMediaEntity.Type.Video -> {
                videoMark?.visibility = View.VISIBLE
                videoMark?.setImageDrawable(TPIcons.videoMarkNormal.toDrawable(activity))
                return null
            }
            RenderMediaEntity.Type.Photo,
            RenderMediaEntity.Type.Web -> {
                videoMark?.visibility = View.GONE
                return null
            }
            RenderMediaEntity.Type.Unknown -> {
                renderer.mediaUrlDispatcher.getMediaUrlType_NonBlocking(renderMediaEntity.url).let { mediaUrlType ->
                    when (mediaUrlType) {
                        MediaUrlType.EX_BROWSER,
                        MediaUrlType.MOVIE_INTERNAL_BROWSER,
                        MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                            videoMark?.visibility = View.VISIBLE
                            // YouTube判定
                            renderer.mediaUrlDispatcher.isYoutubeUrl(renderMediaEntity.url).let { isYoutube ->
                                val id = if (isYoutube) TPIcons.videoMarkYoutube else TPIcons.videoMarkNormal
                                videoMark?.setImageDrawable(id.toDrawable(activity))
                            }
                        }
                        MediaUrlType.OFFICIAL_OLD_GIF -> {
                            videoMark?.visibility = View.VISIBLE
                            videoMark?.setImageDrawable(TPIcons.videoMarkGif.toDrawable(activity))
                        }
                        else -> {
                            videoMark?.visibility = View.GONE
                        }
                    }
                    return mediaUrlType
                }
            }
        }
    }

    /**
     * Must be called on Main, as prepareImageView does, because it writes to the holder's views.
     */
    @SuppressLint("SetTextI18n")
    private suspend fun setErrorMessage(errorMessage: String) {
        holder.showErrorMessageArea(true)

        holder.binding.errorMessageText.text = "$errorMessage\n"
        // The message is stored per entityId, so it is recorded even if the row is reused during
        // the wait below.
        holder.errorMessageByStatusIdCache.put(entityId, errorMessage)
        // Waits one second before the tag check, then hides the image only if the view is still
        // this load's. Marking it successTag afterwards stops render's loading check from treating
        // the hidden view as pending.
        delay(1000)
        when (tagChangedOrGone(imageView, loadingTag)) {
            ImageViewTagVisibilityState.TAG_CHANGED -> {
                logger.d { "エラーメッセージ設定完了：タグ変更を検出したので中止, tag[${imageView.tag}], tag0[$loadingTag]" }
            }
            ImageViewTagVisibilityState.GONE -> {
                logger.d { "エラーメッセージ設定完了：表示状態変更を検出したので中止, visibility[${TkUtil.visibilityToText(imageView.visibility)}]" }
                imageView.tag = "canceled by visibility change(1a)"
            }
            ImageViewTagVisibilityState.ENABLED -> {
                logger.d { "エラーメッセージ設定完了, 非表示化" }
                imageView.visibility = View.GONE
                imageView.tag = successTag
            }
        }
    }

    /**
     * Waits the delay from resolveDelayMillis before queueing a Coil request, so rows that scroll
     * past quickly are dropped by the tag check instead of downloading.
     */
    internal suspend fun loadFromDiskOrNetworkAsync(
        actualUrl: String,
        startMs: Long
    ) {
        // ディスクもしくはネットから読み込み
        val delay = resolveDelayMillis(startMs)
        logger.d { "delay...(${delay}ms)" }
        // A zero or negative value, possible when the earlier steps took longer than the chosen
        // delay, makes delay return at once.
        delay(delay.toLong())
        logger.d { "waken, tag[${imageView.tag}]" }
        when (tagChangedOrGone(imageView, loadingTag)) {
            ImageViewTagVisibilityState.TAG_CHANGED -> {
                logger.i("delay後にタグ変更を検出したので中止, tag[${imageView.tag}], tag0[$loadingTag]")
            }
            ImageViewTagVisibilityState.GONE -> {
                logger.i("delay後に表示状態変更を検出したので中止, visibility[${TkUtil.visibilityToText(imageView.visibility)}]")
                imageView.tag = "canceled by visibility change after delay"
            }
            ImageViewTagVisibilityState.ENABLED -> {
                renderer.mActivity.let { context ->
                    Coil.imageLoader(context).enqueue(

                        ImageRequest.Builder(context).apply {
                            data(actualUrl)
                            // Tying the request to lifecycleOwner lets Coil cancel or postpone it
                            // with the same lifecycle as the coroutines above.
                            lifecycle(lifecycleOwner)
                            CoilUtil.addAuthorizationHeaderIfTwitter(this, actualUrl)
                            if (blurredImage) {
                                CoilUtil.addBlurTransformation(this, context)
                            }
                            // The listener and the target split the success work: the target puts
                            // the drawable in place, and the listener makes the view visible, sets
                            // successTag and starts the fade. Both repeat the tag check.
                            listener(object : ImageRequest.Listener {
                                override fun onStart(request: ImageRequest) {}

                                override fun onCancel(request: ImageRequest) {
                                    logger.dd { "cancel" }
                                }

                                // Errors are only logged; the view stays INVISIBLE with
                                // loadingTag, so render keeps skipping it until the tag or
                                // visibility changes.
                                override fun onError(request: ImageRequest, result: ErrorResult) {
                                    logger.ee(result.throwable)
                                }

                                override fun onSuccess(
                                    request: ImageRequest,
                                    result: SuccessResult
                                ) {
                                    when (tagChangedOrGone(imageView, loadingTag)) {
                                        ImageViewTagVisibilityState.TAG_CHANGED -> {
                                            logger.d { "ロード完了後にタグ変更を検出したので中止, tag[${imageView.tag}], tag0[$loadingTag]" }
                                        }
                                        ImageViewTagVisibilityState.GONE -> {
                                            logger.d { "ロード完了後に表示状態変更を検出したので中止, visibility[${TkUtil.visibilityToText(imageView.visibility)}]" }
                                            imageView.tag = "canceled by visibility change(2b)"
                                        }
                                        ImageViewTagVisibilityState.ENABLED -> {
                                            logger.d { "ロード完了 [${result.dataSource}]" }
                                            imageView.visibility = View.VISIBLE
                                            imageView.tag = successTag
                                            setAlphaAnimation()
                                        }
                                    }
                                }
                            })

                            target(object : Target {
                                override fun onError(error: Drawable?) {}

                                override fun onStart(placeholder: Drawable?) {}

                                override fun onSuccess(result: Drawable) {
                                    when (tagChangedOrGone(imageView, loadingTag)) {
                                        ImageViewTagVisibilityState.TAG_CHANGED -> {
                                            logger.d { "画像ロード完了：ロード完了後にタグ変更を検出したので中止, tag[${imageView.tag}], tag0[$loadingTag]" }
                                        }
                                        ImageViewTagVisibilityState.GONE -> {
                                            logger.d { "画像ロード完了：ロード完了後に表示状態変更を検出したので中止, visibility[${TkUtil.visibilityToText(imageView.visibility)}]" }
                                            imageView.tag = "canceled by visibility change(2a)"
                                        }
                                        ImageViewTagVisibilityState.ENABLED -> {
                                            logger.d { "画像ロード完了, target 設定 [${result.intrinsicWidth}x${result.intrinsicHeight}]" }
                                            imageView.setImageDrawable(result)
                                        }
                                    }
                                }
                            })
                        }
                            .build()
                    )
                }
            }
        }
    }

    /**
     * Picks a base wait by how busy the UI is, from most to least specific: a recent tab jump 1000
     * ms, fast tab changes 600 ms, fast scrolling 400 ms, otherwise 200 ms. The time since startMs
     * is then subtracted; e.g. 200 ms base with 50 ms elapsed gives 150, and 300 ms elapsed gives
     * -100.
     */
    private fun resolveDelayMillis(startMs: Long): Int {
        val activity = renderer.mActivity
        val fragment = renderer.mFragment
        // When mActivity is not a FennoRiaInterface there is no viewModel, so only the scrolling
        // check and the default apply.
        val viewModel = (activity as? FennoRiaInterface)?.viewModel
        var delayMillis = if (viewModel != null && viewModel.isTabJumpedRecently()) {
            // タブジャンプ直後
            1000
        } else if (viewModel != null && viewModel.isFastTabChanging()) {
            // タブ切り替え直後
            600
        } else if (fragment is LegacyTimelineFragmentInterface && fragment.isFastScrolling) {
            // 高速スクロール中の場合はさらに長めに
            400
        } else {
            200
        }

        // 経過時間による調整
        val elapsedMs = (System.currentTimeMillis() - startMs).toInt()
        delayMillis -= elapsedMs
        return delayMillis
    }

    /**
     * URLs the dispatcher does not handle are returned unchanged as the actual URL, with no error
     * message.
     */
    private fun getRawImageUrl(url: String): ActualUrlWithErrorMessage {
        if (!renderer.mediaUrlDispatcher.isMediaUrl(url)) {
            return ActualUrlWithErrorMessage(url)
        }
        return renderer.mediaUrlDispatcher.getActualMediaUrl(url, false, renderer.mActivity)
    }

    /**
     * The tag is checked before visibility, so a reused view reports TAG_CHANGED even if it is
     * also GONE. INVISIBLE and VISIBLE both count as ENABLED.
     */
    private fun tagChangedOrGone(iv: ImageView, expectedTag: String): ImageViewTagVisibilityState {
        return if (iv.tag != expectedTag) ImageViewTagVisibilityState.TAG_CHANGED
        else if (iv.visibility == View.GONE) ImageViewTagVisibilityState.GONE
        else ImageViewTagVisibilityState.ENABLED
    }
}
