/*
 * Decides whether to show an ad after posting, checking the always-show setting first, then the
 * subscription flag, then today's submit count.
 */
package com.fennoria.compose

import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

class InterstitialAdConditionChecker(private val logger: MyLogger) {

    fun isEnabledAd(subscribed: Boolean): Boolean {
        val count = TPConfig.dailySubmitCount.countOfDay.value
        logger.dd("subscribed[$subscribed], 投稿回数[$count(${TPConfig.dailySubmitCount.targetDate.value})], alwaysShowAfterComposedBannerAd[${TPConfig.alwaysShowAfterComposedBannerAd.value}]")

        if (TPConfig.alwaysShowAfterComposedBannerAd.value) { // 投稿直後に毎回広告を表示する
            logger.dd("毎回表示する設定がONなので投稿後広告有効")
            return true // ★ここで広告有効にする
        }

        if (subscribed) {
            logger.dd("サブスク加入済みなので投稿後広告無効")
            return false
        }

        // With a limit of 10, a count of 9 returns true and a count of 10 returns false;
        // subscribers never reach this check unless always-show is off.
        if (count >= SUBMIT_COUNT_LIMIT) {
            logger.dd("投稿回数が10回以上なので投稿後広告無効")
            return false
        } else {
            logger.dd("投稿回数が10回未満なので投稿後広告有効")
            return true
        }
    }

    companion object {
        private const val SUBMIT_COUNT_LIMIT = 10
    }
}
