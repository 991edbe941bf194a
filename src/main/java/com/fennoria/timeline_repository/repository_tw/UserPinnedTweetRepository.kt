/*
 * Resolves a user's pinned tweet as a pair of the tweet's Status, which may be null, and the
 * stored UserPinnedTweet record. The database is tried first. If that yields nothing usable, the
 * v2 user lookup supplies the pinned tweet id, the record is saved, and the Status is taken from
 * the raw data repository or fetched over the network. A pinnedTweetId of 0 marks a user with no
 * pinned tweet, both in saved records and in what the database path returns.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_tw.listdata.loadStatus
import com.fennoria.core.repository.TwStatusDataStore
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.UserPinnedTweetDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.v2

class UserPinnedTweetRepository(val logger: MyLogger): KoinComponent {

    /**
     * The constructor's logger is passed as an injection parameter to both data stores.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val userPinnedTweetDataStore: UserPinnedTweetDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    /**
     * A cached record whose Status is missing from the raw data makes the database step return
     * null, so the whole lookup runs again, user request included.
     */
    suspend fun getOrFetchPinnedTweet(name: ScreenName, id: AccountId): Pair<Status?, UserPinnedTweet>? {
        // DBから取得をトライ、なければAPIから
        return getPinnedTweetFromDatabase(name)
            ?: fetchAsync( name, id)
    }

    private suspend fun fetchAsync(name: ScreenName, id: AccountId): Pair<Status?, UserPinnedTweet>? {
        logger.dd { "start[$name]" }

        // v2エンドポイントを使用するアカウントかどうかチェック
        val account = accountRepository.getAccountByAccountId(id.withTwitterInstance)
        // A missing account also stops the load here, because null is not equal to true.
        if (account?.isEnableV2API != true) {
            logger.ww("このアカウントは v2 API が無効なのでロードしない [$id]")
            return null
        }

        // If the user lookup throws a TwitterException, the method returns null and saves nothing.
        val usersResponse = try {
            CoroutineUtil.withNetworkContext {
                firebaseAnalytics.selectItem("/twitter/getUsersBy")

                val twitter = Twitter4JUtil.getTwitterInstance(id)
                val gate = TPTwitterAPIGate(logger)
                gate.call("v2.getUsersBy") {
                    // One screen name is spread as the vararg, and only the pinned_tweet_id user
                    // field is requested.
                    twitter.v2.getUsersBy(
                        *arrayOf(name.rawValue),
                        tweetFields = null,
                        userFields = "pinned_tweet_id",
                        expansions = ""
                    )
                }
            }
        } catch (e: TwitterException) {
            logger.e(e)
            return null
        }
        logger.dd { "fetch result[${usersResponse.users}]" }
        if (usersResponse.users.isEmpty()) {
            logger.ww("no result[$name], [$usersResponse]")
            return null
        }

        // Only the first returned user is used.
        val user = usersResponse.users[0]
        val now = System.currentTimeMillis()
        val pinnedTweetId = user.pinnedTweetId
        // A user with no pinned tweet is stored with id 0, and created and updated times are both
        // set to now.
        val userPinnedTweet = UserPinnedTweet(name, user.id, pinnedTweetId ?: 0, false, now, now)

        // DBに保存
        userPinnedTweetDataStore.save(userPinnedTweet)

        if (pinnedTweetId == null) {
            logger.dd { "固定ツイート未設定ユーザーなので Status の確認および再描画処理は不要" }
            return Pair(null, userPinnedTweet)
        }

        // Status取得
        val existingData = rawDataRepository.loadStatus(logger, pinnedTweetId)
        // A Status already in the raw data repository is returned without a second network call.
        if (existingData != null) {
            // すでに取得済み
            logger.dd { "既に固定ツイートの Status が DB にあるので返す[$pinnedTweetId]" }
            return Pair(existingData, userPinnedTweet)
        }

        // まだ DB に無いので API で取得
        logger.dd { "固定ツイートの Status が DB にないので lookup する[$pinnedTweetId]" }
        try {
            val twStatusDataStore = TwStatusDataStore(logger)
            val newData = twStatusDataStore.fetchAsync(pinnedTweetId, id)
            logger.dd { "取得成功[$pinnedTweetId]"}
            return Pair(newData, userPinnedTweet)

        } catch (e: TwitterException) {
            // The record saved above is overwritten with id 0. Later database reads then return a
            // null Status for this user until that record expires, rather than retrying the
            // lookup.
            logger.ww("取得失敗[$pinnedTweetId] => 該当する固定ツイートが削除済みとみなし、固定ツイートなしとしてDB保存し続行")
            // 固定ツイートなし (pinnedTweetId=0) として保存する
            val newData = UserPinnedTweet(name, user.id, 0, false, now, now)
            userPinnedTweetDataStore.save(newData)
            return Pair(null, newData)
        }
    }

    /**
     * Returns null, which makes the caller fetch, in two cases: the record is absent or expired,
     * or the pinned Status is not in the raw data repository.
     */
    internal fun getPinnedTweetFromDatabase(targetScreenName: ScreenName): Pair<Status?, UserPinnedTweet>? {
        val userPinnedTweet = userPinnedTweetDataStore.load(targetScreenName)
        logger.dd { "userPinnedTweet: id[${userPinnedTweet?.pinnedTweetId}], updatedAt[${userPinnedTweet?.updatedAt}]" }
        if (userPinnedTweet == null || userPinnedTweet.isExpired()) {
            logger.dd { "固定ツイートデータがないまたは期限切れ [${userPinnedTweet?.updatedAt}]" }
            return null
        }
        logger.dd { "固定ツイートデータの残り有効期間[${userPinnedTweet.secondsToExpire()}sec]" }
        // The 0 written by fetchAsync for users without a pinned tweet is answered from the record
        // alone.
        if (userPinnedTweet.pinnedTweetId == 0L) {
            logger.dd { "固定ツイート未設定ユーザーなので取得不要" }
            return Pair(null, userPinnedTweet)
        }
        val data = rawDataRepository.loadStatus(logger, userPinnedTweet.pinnedTweetId)
        if (data != null) {
            logger.dd { "固定ツイート取得成功: [${data.text}]" }
            return Pair(data, userPinnedTweet)
        }
        logger.dd { "固定ツイートがないのでAPIから取得する[${userPinnedTweet.pinnedTweetId}]" }
        return null
    }
}
