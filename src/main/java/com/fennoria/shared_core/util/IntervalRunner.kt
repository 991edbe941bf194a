/*
 * Runs a block at most once per interval for each key. The last completion time is kept in shared
 * preferences under "lastRunAtOf_" plus the key.
 */
package com.fennoria.shared_core.util

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyLogger

class IntervalRunner(private val logger: MyLogger) {
    fun doIntervalLogic(intervalSec: Int, logicKey: String, logic: () -> Unit) {
        val sp = PrefUtil.getSharedPreferences()
        val lastRunAtOfXXX = "lastRunAtOf_$logicKey"
        val prevRunAt = sp.getLong(lastRunAtOfXXX, 0)
        // A stored 0 means the key has never run, so the logic runs at once.
        if (prevRunAt == 0L) {
            logger.dd("[$logicKey] 初回実行")
        } else {
            val currentUtime = System.currentTimeMillis()
            // Integer division truncates. With intervalSec 60 and a last run 45,500 ms ago,
            // diffSec is 45, which is under 60, so the call is skipped.
            val diffSec = (currentUtime - prevRunAt) / 1000
            if (diffSec < intervalSec) {
                logger.dd("[$logicKey] 経過時間[${diffSec}sec] < ${intervalSec}sec なのでスキップ")
                return
            } else {
                logger.dd("[$logicKey] 経過時間[${diffSec}sec] > ${intervalSec}sec なので実行")
            }
        }
        // The time is saved only after logic returns. If logic throws, nothing is recorded and the
        // next call tries again.
        logic()
        sp.edit {
            putLong(lastRunAtOfXXX, System.currentTimeMillis())
        }
        logger.dd("[$logicKey] 実行完了")
    }

}
