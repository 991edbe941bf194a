/*
 * Resolves a Twitter user by screen name and loads that user's profile image as a Drawable from a
 * suspending call. The user comes from a JSON profile cached under the default account, or from a
 * showUser call whose raw JSON is then saved to that cache. The image is loaded in two steps. A
 * first request is made with the network cache policy disabled, and if it fails a second request
 * is made without that setting. The image loader's callbacks are bridged into the coroutine
 * through suspendCoroutine. The batch variant loads accounts one after another and falls back to
 * the default user icon.
 */
package com.fennoria.core.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable

import c.f.DrawableMap

import d.ImageLoaders
import d.q.CachePolicy
import d.q.ImageLoadRequest
import d.q.RequestMetadata
import d.s.ImageTarget

import jp.quasatro.util.MyLog

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

object AccountLoadTaskUtil {

    // データがない時はnullを返す
    suspend fun loadTwitterAccountIconDrawableAsync(context: Context, screenName: String): Drawable? {
        // Delegates with the app's Twitter instance, a 36 size unit icon and no download-start
        // callback.
        return loadTwitterAccountIconDrawableAsync(
            context,
            context.asAuthInstanceProvider().accountProvider.twitterInstance,
            screenName,
            IconSize(36),
            null
        )
    }

    /**
     * アカウントアイコン用にデータをロードする（非同期版）
     *
     *  - データがない時はnullを返す
     */
    suspend fun loadTwitterAccountIconDrawableAsync(
        context: Context,
        twitter: Twitter?,
        screenName: String,
        size: IconSize,
        onDownloadStart: (() -> Unit)?
    ): Drawable? {
        // When the user cannot be resolved, no image request is made and control falls through to
        // return null.
        loadTwitterAccountUser(twitter, screenName, context.asAuthInstanceProvider().accountProvider)?.let { user ->
            return suspendCoroutine<Drawable?> { continuation ->
                val profileImageUrl = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.NORMAL)
                val profileImageUrlForLog = profileImageUrl
                // This first request delivers its drawable only through the target's onSuccess;
                // its listener's onError is what starts the second attempt.
                val request = ImageLoadRequest.Builder(context)
                    .data(profileImageUrl)
                    .networkCachePolicy(CachePolicy.DISABLED)
                    .target(
                        object : ImageTarget {
                            override fun onSuccess(result: Drawable) {
                                MyLog.d("loadTwitterAccountIconDrawable: キャッシュからの取得完了[$profileImageUrlForLog]")
                                continuation.resume(result)
                            }
                        }
                    )
                    .size(size.toPixel(context))
                    .listener(object : ImageLoadRequest.Listener {
                        override fun onError(request: ImageLoadRequest, throwable: Throwable) {
                            MyLog.d("loadTwitterAccountIconDrawable: キャッシュからの取得失敗[$profileImageUrlForLog]")
                            MyLog.w(throwable)
                            // Runs once, when the first request fails and before the second
                            // request is enqueued, so callers can show progress only when a real
                            // fetch begins.
                            onDownloadStart?.invoke()

                            // キャッシュになければディスク/ネットワークから取得する
                            val requestOriginal = ImageLoadRequest.Builder(context)
                                .data(profileImageUrl)
                                .target(
                                    object : ImageTarget {
                                        override fun onSuccess(result: Drawable) {
                                            // Resumes from the second request's target, so exactly
                                            // one of this line or the null resume below completes
                                            // the coroutine.
                                            continuation.resume(result)
                                        }
                                    }
                                )
                                .size(size.toPixel(context))
                                .listener(object : ImageLoadRequest.Listener {
                                    override fun onError(request: ImageLoadRequest, throwable: Throwable) {
                                        MyLog.d("loadTwitterAccountIconDrawable: ディスク/ネットワークからの取得失敗[$profileImageUrlForLog]")
                                        MyLog.ee(throwable)
                                        // Resuming with null here is what lets callers fall back
                                        // to a default icon instead of staying suspended.
                                        continuation.resume(null)
                                    }

                                    // Only logs which source served the image; the drawable itself
                                    // arrives through the target above.
                                    override fun onSuccess(request: ImageLoadRequest, metadata: RequestMetadata) {
                                        MyLog.d("loadTwitterAccountIconDrawable: [$metadata] からの取得完了[$profileImageUrlForLog]")
                                    }
                                })
                                .build()

                            ImageLoaders.imageLoader(requestOriginal.context).enqueue(requestOriginal)
                        }

                        // The first request's success is handled entirely by its target, so
                        // nothing is needed here.
                        override fun onSuccess(request: ImageLoadRequest, metadata: RequestMetadata) {
                            // nop
                        }
                    })
                    .build()

                ImageLoaders.imageLoader(request.context).enqueue(request)
            }
        }
        return null
    }

    suspend fun loadTwitterAccountIconDrawablesAsync(
        activity: Activity,
        accountList: List<TPAccount>,
        referenceIconSize: IconSize,
        onDownloadStart: (() -> Unit)?
    ): DrawableMap<Drawable> {
        // Keys are the accounts' id values, so lookups go by account id rather than by screen
        // name.
        val drawableMap = DrawableMap<Drawable>()

        // Twitterインスタンス
        val twitterInstance = activity.asAuthInstanceProvider().accountProvider.twitterInstance

        // Destructuring takes TPAccount's third and fourth components. Each load is awaited before
        // the next starts, so icons load sequentially.
        for ((_, _, accountId, screenName) in accountList) {
            val drawable = loadTwitterAccountIconDrawableAsync(
                activity,
                twitterInstance,
                screenName,
                referenceIconSize,
                onDownloadStart
            ) ?: TPIcons.user.toDrawable(activity, size = referenceIconSize) // アイコン読み込み失敗時はデフォルトデータ
            drawableMap.put(accountId.value, drawable)
        }
        return drawableMap
    }

    /**
     * Returns null when twitter is null, when the download throws TwitterException, or when the
     * JSON cannot be parsed into a User.
     */
    fun loadTwitterAccountUser(twitter: Twitter?, screenName: String?, accountProvider: AccountProvider): User? {
        val user: User?
        twitter ?: return null

        // For example, screen name "abc" gives the cache file name "profile_abc.json", shared by
        // all accounts because it is stored under AccountId.DEFAULT.
        val fileName = "profile_$screenName.json"

        // キャッシュはデフォルトアカウントのものを使う
        val rawJSON = accountProvider.loadAccountCacheFile(AccountId.DEFAULT, fileName) ?: run {
            // キャッシュが存在しなければ新規にダウンロードして保存する
            MyLog.w("no json file:$fileName")
            // On a TwitterException nothing is written to the cache, so a later call tries the
            // download again.
            try {
                val result = twitter.showUser(screenName)
                val rawJSON = TwitterObjectFactory.getRawJSON(result)
                accountProvider.dumpAccountCacheFile(AccountId.DEFAULT, fileName, rawJSON)
                rawJSON
            } catch (e: TwitterException) {
                MyLog.e(e)
                return null
            }
        }

        try {
            // Parses cached and freshly downloaded JSON the same way, so both paths yield the same
            // User shape.
            user = TwitterObjectFactory.createUser(rawJSON)
        } catch (e: TwitterException) {
            MyLog.e(e)
            return null
        }
        return user
    }
}
