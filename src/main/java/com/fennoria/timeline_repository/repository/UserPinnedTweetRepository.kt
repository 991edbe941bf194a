/*
 * Resolves a user's pinned tweet, first from locally stored data and then, if needed, from the
 * network. getOrFetchPinnedTweet calls getPinnedTweetFromDatabase first and only calls fetchAsync
 * when that returns null. fetchAsync reads the user's pinned tweet ID, saves a fresh
 * UserPinnedTweet record, and takes the Status from the database or fetches it. A pinnedTweetId of
 * 0 stands for "no pinned tweet", so the result carries the record with a null Status and no
 * status lookup is made.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.repository.TwStatusDataStore
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.UserPinnedTweetDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.util.MyLogger
import qg.KoinComponent
import qg.inject
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.v2
import yg.parametersOf

class UserPinnedTweetRepository(val logger: MyLogger) : KoinComponent {

    /**
     * Both stores are injected with this repository's logger as a parameter, while the account
     * repository and analytics take no parameters.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val userPinnedTweetDataStore: UserPinnedTweetDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    /**
     * DB から固定ツイート Status を検索する。
     *
     * @return null: データなし、期限切れ、または Status が DB にない場合
     */
    internal fun getPinnedTweetFromDatabase(targetScreenName: ScreenName): Pair<Status?, UserPinnedTweet>? {
        // Userに保存されているツイートIDの検索
        val userPinnedTweet = userPinnedTweetDataStore.load(targetScreenName)
        logger.dd("userPinnedTweet: id[${userPinnedTweet?.pinnedTweetId}], updatedAt[${userPinnedTweet?.updatedAt}]")

        // A missing or expired record falls through to the final branch and returns null, which
        // tells the caller to go to the network.
        if (userPinnedTweet != null && !userPinnedTweet.isExpired) { // 有効期限内
            logger.dd("固定ツイートデータの残り有効期間[${userPinnedTweet.secondsToExpire()}sec]")

            // 固定ツイート未設定ユーザーの場合、Status なしで返す
            if (userPinnedTweet.pinnedTweetId == 0L) {
                // fetchAsync stores 0 both when the user has no pinned tweet and when the status
                // lookup failed, so either case is answered here without any API call until the
                // record expires.
                logger.dd("固定ツイート未設定ユーザーなので取得不要")
                return Pair(null, userPinnedTweet)
            }

            // 有効期限内かつ固定ツイートの ID あり => DBから取得
            val cachedTweet = rawDataRepository.loadStatus(userPinnedTweet.pinnedTweetId)

            // 期限内であり、取得した Status が nullable
            if (cachedTweet != null) {
                logger.dd("固定ツイート取得成功: [${cachedTweet.text}]")
                return Pair(cachedTweet, userPinnedTweet) // 取得できたので返す
            } else {
                logger.dd("固定ツイートがないのでAPIから取得する[${userPinnedTweet.pinnedTweetId}]")
                // Returning null here makes getOrFetchPinnedTweet refetch, even though the record
                // is still valid, because the Status row is missing.
                return null // DBにツイートが無いので、取得に進む
            }
        } else {
            // データなし、または期限切れ
            logger.dd("固定ツイートデータがないまたは期限切れ [${userPinnedTweet?.updatedAt}]")
            return null
        }
    }

    suspend fun getOrFetchPinnedTweet(name: ScreenName, id: AccountId): Pair<Status?, UserPinnedTweet>? {
        // A non-null cached pair, even one with a null Status, short-circuits the elvis, so the
        // network path runs only on a null result.
        return getPinnedTweetFromDatabase(name) ?: run {
            logger.dd("固定ツイートのAPIからの取得開始")
            fetchAsync(name, id)
        }
    }

    /**
     * ネットワークで固定ツイートを読み込む
     *
     * @return 固定ツイートの Status（なければ null）と保存した固定ツイート情報。取得できなければ null
     */
    private suspend fun fetchAsync(name: ScreenName, id: AccountId): Pair<Status?, UserPinnedTweet>? {
        logger.dd("start[$name]")
        val accountEntity = accountRepository.getAccountByAccountId(id.withTwitterInstance)
        // The `!= true` check treats a missing account (null) the same as one with the v2 API
        // disabled.
        if (accountEntity?.isEnableV2API() != true) {
            logger.ww("このアカウントは v2 API が無効なのでロードしない [$id]")
            return null
        }
        val usersResponse = try {
            CoroutineUtil.withNetworkContext {
                val papiName = "/twitter/getUsersBy"
                firebaseAnalytics.selectItem(papiName)
                // Looks up one user by screen name and requests only the pinned_tweet_id field.
                Twitter4JUtil.getTwitterInstance(id)
                    .v2
                    .getUsersBy(
                        arrayOf(name.rawValue),
                        null,
                        "pinned_tweet_id",
                        ""
                    )
            }
        } catch (e: TwitterException) {
            logger.e(e)
            return null
        }
        logger.dd("fetch result[${usersResponse.users}]")
        // Nothing is saved when the lookup is empty or fails, so the next call tries the network
        // again.
        if (usersResponse.users.isEmpty()) {
            logger.ww("no result[$name], [$usersResponse]")
            return null
        }
        val user = usersResponse.users[0]

        // 固定ツイートIDの保存
        val nowMsec = System.currentTimeMillis()
        val pinnedTweetId = user.pinnedTweetId
        // A null pinnedTweetId is stored as 0L, and updatedAt and checkedAt share one timestamp
        // taken before the save.
        val pinnedTweet = UserPinnedTweet(
            screenName = name,
            userId = user.id,
            pinnedTweetId = pinnedTweetId ?: 0L,
            isExpired = false,
            updatedAt = nowMsec,
            checkedAt = nowMsec
        )
        // The record is saved before the Status lookup, so it persists even if that lookup later
        // succeeds or fails.
        userPinnedTweetDataStore.save(pinnedTweet)

        // 固定ツイート未設定ユーザーの場合、Status なしで返す
        if (pinnedTweetId == null) {
            logger.dd("固定ツイート未設定ユーザーなので Status の確認および再描画処理は不要")
            return Pair(null, pinnedTweet)
        }

        val cachedTweet = rawDataRepository.loadStatus(pinnedTweetId)
        if (cachedTweet != null) {
            logger.dd("既に固定ツイートの Status が DB にあるので返す[$pinnedTweetId]")
            return Pair(cachedTweet, pinnedTweet)
        }

        logger.dd("固定ツイートの Status が DB にないので lookup する[$pinnedTweetId]")
        try {
            // Only TwitterException is caught below; any other exception from this fetch
            // propagates to the caller after the record has already been saved.
            val pinnedTweetStatus = TwStatusDataStore(logger).fetchAsync(pinnedTweetId, id)
            logger.dd("取得成功[$pinnedTweetId]")
            return Pair(pinnedTweetStatus, pinnedTweet)
        } catch (e: TwitterException) {
            logger.ww("取得失敗[$pinnedTweetId] => 該当する固定ツイートが削除済みとみなし、固定ツイートなしとしてDB保存し続行")

            // エントリ引き当てのたびに取得 API を呼び出さないようにデータ登録を行って継続
            val pinnedTweetFallback = UserPinnedTweet(
                screenName = name,
                userId = user.id,
                pinnedTweetId = 0L,
                isExpired = false,
                updatedAt = nowMsec,
                checkedAt = nowMsec
            )
            // Overwrites the record saved above with ID 0, so later calls within the expiry period
            // return no Status instead of retrying the lookup.
            userPinnedTweetDataStore.save(pinnedTweetFallback)
            return Pair(null, pinnedTweetFallback)
        }
    }
}
