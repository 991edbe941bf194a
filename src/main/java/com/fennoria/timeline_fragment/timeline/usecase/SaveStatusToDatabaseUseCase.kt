/*
 * Saves a batch of loaded statuses in two timed steps. The first step writes the tab's status
 * records and then the raw statuses from dumpInfoList. After a second wait, it saves the user info
 * found in statusList. The boolean overload chooses the waits and hands off to the two-delay
 * overload; delay suspends the coroutine rather than blocking the thread.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.TabKey

import jp.quasatro.util.MyLog

import kotlinx.coroutines.delay

import twitter4j.Status

class SaveStatusToDatabaseUseCase(
    private val dumpInfoList: ArrayList<StatusDumpInfo>,
    private val statusList: List<Status>,
    private val tabKey: TabKey?,
    private val accountId: AccountId,
    private val userInfoRepository: UserInfoRepository,
    private val rawDataRepository: RawDataRepository,
    private val tabRepository: TabRepository
) {
    /**
     * A null tabKey skips both tab records and raw statuses. execute still goes on to save user
     * info in that case.
     */
    private fun saveStatusDumpInfo() {
        val startTime = System.currentTimeMillis()

        if (tabKey == null) {
            MyLog.ee("tabKey is null")
            return
        }

        // タブに含まれるIDを保存
        tabRepository.saveStatusTabRecords(accountId, tabKey, dumpInfoList)

        // ステータスを保存
        rawDataRepository.saveStatuses(dumpInfoList)

        MyLog.dWithElapsedTime("TwitterLoadTask.saveToDatabase: saveStatusDumpInfo: saved ["+ tabKey +"] elapsed[{elapsed}ms]", startTime)
    }

    suspend fun execute(timeCompressEnabled: Boolean) {
        val waitTimeBeforeStatuses: Long
        val waitTimeBeforeUsers: Long
        // With time compression on, the batch waits 300 ms before the statuses and another 200 ms
        // before the users, 500 ms in all. With it off, neither wait happens.
        if (timeCompressEnabled) {
            waitTimeBeforeStatuses = 300L
            waitTimeBeforeUsers = 200L
        } else {
            waitTimeBeforeStatuses = 0L
            waitTimeBeforeUsers = 0L
        }
        execute(
            waitTimeBeforeStatuses = waitTimeBeforeStatuses,
            waitTimeBeforeUsers = waitTimeBeforeUsers,
        )
    }

    suspend fun execute(
        waitTimeBeforeStatuses: Long,
        waitTimeBeforeUsers: Long,
    ) {
        // A delay of 0 returns without waiting.
        delay(waitTimeBeforeStatuses)
        saveStatusDumpInfo()

        delay(waitTimeBeforeUsers)
        // The timer starts after the second delay, so the logged elapsed time covers only the
        // user-info save.
        val startTime = System.currentTimeMillis()

        // ステータスが含むユーザ情報を保存
        val insertRecords = userInfoRepository.saveUserInfoInStatuses(statusList)

        MyLog.ddWithElapsedTime("saved ["+ tabKey +"] inserted=["+ insertRecords +"records] elapsed[{elapsed}ms]", startTime)
    }
}
