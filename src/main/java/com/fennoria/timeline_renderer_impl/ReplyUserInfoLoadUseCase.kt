/*
 * Finds a Twitter user by screen name for reply display. It checks
 * TwitterDBCache.sUserCacheByScreenName first and otherwise asks
 * TwGraphQLUserByScreenNameRepository, whose result is stored back in that cache when it is
 * non-null. The function suspends while the repository loads, and it returns null when no source
 * yields a user.
 */
package com.fennoria.timeline_renderer_impl

import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain_tw.TwitterDBCache

import jp.quasatro.util.MyLogger

import twitter4j.User

object ReplyUserInfoLoadUseCase {
    /**
     * スクリーン名からユーザー情報をメモリキャッシュ・ファイルキャッシュ・TwitterAPIの順で検索する
     */
    suspend fun loadUserFromAPIAsync(
        screenName: ScreenName,
        accountId: AccountId,
        logger: MyLogger
    ): User? {
            // 1. メモリキャッシュから取得を試みる
            TwitterDBCache.sUserCacheByScreenName.get(screenName)?.apply {
                logger.dd { "memory cache loaded[$screenName]" }
                // Returning from inside apply leaves the function at once, so a cached user never
                // reaches the repository.
                return this
            }

            // 2-3. ファイルかAPIからの取得を試みる
            return TwGraphQLUserByScreenNameRepository(
                accountId,
                logger,
                screenName.rawValue,
            ).loadAsyncOrNull(false).apply {
                // 4. 取得できたらメモリキャッシュに登録する
                this?.let { TwitterDBCache.sUserCacheByScreenName.put(screenName, it) }
            }
    }
}
