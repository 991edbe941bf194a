/*
 * Loads account avatar icons as Drawables by resolving an account to its user record and avatar
 * URL, then fetching that URL through Coil's shared image loader. Single-account and multi-account
 * entry points all pass through the private user lookup and then loadAccountIconDrawable, which
 * turns Coil's callback-based requests into one suspend call. The rounded variants swap in a
 * built-in placeholder icon when loading yields null, then apply rounding according to
 * TPConfig.useRoundedThumbnail.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.drawable.Drawable
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.target.Target
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixBounds
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds only the context, used for pixel conversion, image requests and placeholders, and the
 * logger; no state is kept between calls.
 */
class AccountIconLoader(private val context: Context, val logger: MyLogger) {
    /**
     * Public entry with no download-start callback; when sizePx is omitted it is IconSize(36)
     * converted to pixels with this context.
     */
    suspend fun loadAccountIconDrawableAsync(
        accountId: AccountIdWIN,
        screenName: ScreenNameWIN?,
        type: ServiceType,
        sizePx: Int = IconSize(36).toPixel(context)
    ): Drawable? {
        return loadAccountIconDrawableAsyncIn(accountId, screenName, type, sizePx = sizePx, null)
    }

    private suspend fun loadAccountIconDrawableAsyncIn(
            accountId: AccountIdWIN,
            screenName: ScreenNameWIN?,
            type: ServiceType,
            sizePx: Int,
            onDownloadStart: (() -> Unit)?
    ): Drawable? {
        // A missing screen name gives null straight away, before any user lookup or image request.
        if (screenName == null) {
            return null
        }
        // A new AccountLoader is built for every call, so nothing is reused between lookups.
        val accountLoader = AccountLoader(logger, null)
        // When no user record is found, this warns and returns null, which the rounded callers
        // turn into a placeholder.
        val wrap = accountLoader.loadUserWrap(accountId, screenName, type) ?: run {
            logger.ww("user is null")
            return null
        }

        return loadAccountIconDrawableAsyncByUserWrap(wrap, sizePx, onDownloadStart)
    }

    suspend fun loadAccountIconDrawableAsyncByUserWrap(
        wrap: UserWrap,
        sizePx: Int,
        onDownloadStart: (() -> Unit)?
    ): Drawable? {
        // Users without an avatar URL give null with no request made.
        val imageUrl = wrap.avatarUrl ?: run {
            logger.ww("image url is null")
            return null
        }
        logger.dd { "imageUrl[$imageUrl]" }

        return loadAccountIconDrawable(imageUrl, sizePx, onDownloadStart)
    }

    suspend fun loadAccountIconDrawable(
            imageUrl: String,
            sizePx: Int,
            onDownloadStart: (() -> Unit)?
    ): Drawable? {
        // The continuation is resumed from whichever callback ends the chain: the first request's
        // Target.onSuccess, or the second request's Target.onSuccess or listener onError.
        return suspendCoroutine { continuation ->
            // キャッシュチェック
            val imageRequest = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .networkCachePolicy(CachePolicy.DISABLED)
                    .target(object: Target {
                        override fun onStart(placeholder: Drawable?) {
                        }

                        override fun onError(error: Drawable?) {
                        }

                        // This runs only when the first request, with the network disabled,
                        // succeeds; the listener's onError then never starts the second request.
                        override fun onSuccess(result: Drawable) {
                            logger.d { "loadAccountIconDrawable: キャッシュからの取得完了[$imageUrl]" }
                            // Both success paths pass the drawable through fixBounds before
                            // resuming, so callers get the same handling whichever request
                            // produced it.
                            fixBounds(result)
                            continuation.resume(result)
                        }
                    })
                    .size(sizePx)
                    .listener(object: ImageRequest.Listener {
                        override fun onCancel(request: ImageRequest) {
                        }

                        // On the first request's failure, onDownloadStart is invoked before the
                        // second request is enqueued with Coil's default cache policies.
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            logger.d { "loadAccountIconDrawable: キャッシュからの取得失敗[$imageUrl]" }
                            logger.w(result.throwable)

                            // ダウンロード開始を通知
                            onDownloadStart?.invoke()

                            // ネットワークからの取得
                            val request = ImageRequest.Builder(context)
                                    .data(imageUrl)
                                    .target(object: Target {
                                        override fun onStart(placeholder: Drawable?) {
                                        }

                                        override fun onError(error: Drawable?) {
                                        }

                                        override fun onSuccess(result: Drawable) {
                                            fixBounds(result)
                                            continuation.resume(result)
                                        }
                                    })
                                    .size(sizePx)
                                    .listener(object: ImageRequest.Listener {
                                        override fun onCancel(request: ImageRequest) {
                                        }

                                        override fun onError(request: ImageRequest, result: ErrorResult) {
                                            logger.d { "loadAccountIconDrawable: ディスク/ネットワークからの取得失敗[$imageUrl]" }
                                            logger.ee(result.throwable)
                                            // Resuming with null lets the callers fall back to a
                                            // placeholder icon instead of failing.
                                            continuation.resume(null)
                                        }

                                        override fun onStart(request: ImageRequest) {
                                        }

                                        override fun onSuccess(
                                            request: ImageRequest,
                                            result: SuccessResult
                                        ) {
                                            // This listener only logs which source served the
                                            // image; the result itself is delivered through the
                                            // Target above.
                                            val source = result.dataSource
                                            logger.d { "loadAccountIconDrawable: [$source] からの取得完了[$imageUrl]" }
                                        }
                                    })
                                    .build()
                            // キューに追加
                            context.imageLoader.enqueue(request)
                        }

                        override fun onStart(request: ImageRequest) {
                        }

                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        }
                    })
                    .build()
            // キューに追加
            context.imageLoader.enqueue(imageRequest)
        }
    }

    /**
     * Never returns null: a failed or empty load falls back to TPIcons.profile, sized by
     * toDrawableWithBounds without sizePx, unlike the multi-account path.
     */
    suspend fun loadAccountIconDrawableWithRoundedAsync(
        accountId: AccountIdWIN,
        screenName: ScreenNameWIN,
        type: ServiceType,
        sizePx: Int
    ): Drawable {
        val drawable = loadAccountIconDrawableAsyncIn(accountId, screenName, type, sizePx, null) ?: run {
            // 取得失敗(またはnull)
            // 仮画像を設定
            val actionBarDrawable = TPIcons.profile.toDrawableWithBounds(context)
            logger.dd { "fallback" }
            actionBarDrawable
        }
        logger.dd { "アイコンロード完了[$screenName]" }

        // 角丸の処理
        val useRoundedThumbnail = TPConfig.useRoundedThumbnail.value
        // The placeholder is rounded too, so both outcomes go through the same getRoundedDrawable
        // call.
        val roundedDrawable = TPImageUtil.getRoundedDrawable(context, drawable, useRoundedThumbnail)

        return roundedDrawable
    }

    suspend fun loadMultiAccountIconDrawablesWithRoundedAsync(
        list: List<TPAccount>,
        size: IconSize,
        onDownloadStart: (() -> Unit)?
    ): Map<AccountIdWIN, Drawable> {
        // The size is converted to pixels once and then used for every account in the list.
        val sizePx = size.toPixel(context)
        return loadMultiAccountIconDrawablesWithRoundedAsyncIn(list, sizePx, onDownloadStart)
    }

    private suspend fun loadMultiAccountIconDrawablesWithRoundedAsyncIn(
            list: List<TPAccount>,
            sizePx: Int,
            onDownloadStart: (() -> Unit)?
    ): Map<AccountIdWIN, Drawable> {
        val accountIdDrawableMap = HashMap<AccountIdWIN, Drawable>()

        // Accounts load one after another, each waiting for the previous one to finish.
        // onDownloadStart can fire once for each account whose first request failed.
        list.forEach { account ->
            val accountId = account.accountIdWIN
            val screenName = account.screenNameWIN
            val type = account.serviceType

            // The fallback here is TPIcons.user at sizePx, so every account gets a drawable and
            // the map has an entry for each distinct account id.
            val drawable = loadAccountIconDrawableAsyncIn(accountId, screenName, type, sizePx, onDownloadStart) ?: run {
                // 取得失敗(またはnull)
                // 仮画像を設定
                TPIcons.user.toDrawableWithBounds(context, sizePx)
            }

            // 角丸の処理
            val useRoundedThumbnail = TPConfig.useRoundedThumbnail.value
            val roundedDrawable = TPImageUtil.getRoundedDrawable(context, drawable, useRoundedThumbnail)

            // Keyed by account id: if two accounts share an id, the later one overwrites the
            // earlier one's icon.
            accountIdDrawableMap[account.accountIdWIN] = roundedDrawable
        }
        return accountIdDrawableMap
    }

}
