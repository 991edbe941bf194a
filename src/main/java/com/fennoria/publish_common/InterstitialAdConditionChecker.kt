/*
 * Decides whether the ad after a submit is shown. It checks, in order, the always-show config
 * switch, the subscription flag and the day's submit count.
 */
package com.fennoria.publish_common

import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

class InterstitialAdConditionChecker(private val logger: MyLogger) {

    fun isEnabledAd(subscribed: Boolean): Boolean {
        // 投稿回数のチェック
        val countOfDay = TPConfig.dailySubmitCount.countOfDay.value
        logger.dd {
            "subscribed[$subscribed]" +
                ", 投稿回数[${countOfDay}(${TPConfig.dailySubmitCount.targetDate.value})]" +
                ", alwaysShowAfterComposedBannerAd[${TPConfig.alwaysShowAfterComposedBannerAd.value}]"
        }

        // 毎回表示するON
        if (TPConfig.alwaysShowAfterComposedBannerAd.value) {
            // This switch is checked before the subscription, so when it is on, subscribers also
            // get the ad.
            logger.dd { "毎回表示する設定がONなので投稿後広告有効" }
            return true
        }

        // サブスク加入済みなら広告無効
        if (subscribed) {
            logger.dd { "サブスク加入済みなので投稿後広告無効" }
            return false
        }

        // 1日の総投稿回数が一定以上なら広告無効
        if (countOfDay >= SUBMIT_COUNT_LIMIT) {
            // Example: a count of 10 returns false here, while 9 falls through to true.
            logger.dd { "投稿回数が${SUBMIT_COUNT_LIMIT}回以上なので投稿後広告無効" }
            return false
        }
        logger.dd { "投稿回数が${SUBMIT_COUNT_LIMIT}回未満なので投稿後広告有効" }

        return true
    }

    companion object {
        private const val SUBMIT_COUNT_LIMIT = 10
    }
}
