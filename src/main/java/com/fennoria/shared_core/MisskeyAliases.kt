package com.fennoria.shared_core

import com.fennoria.domain.InstanceName
import com.fennoria.shared_core.repository.MkyServerInfoRepository

import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking

import misskey4j.entity.Meta

/**
 * Same pattern as the Mastodon helpers, using a new MkyServerInfoRepository per call.
 */
suspend fun loadMkyServerInfoAsyncOrNull(instanceName: InstanceName, logger: MyLogger, clearCache: Boolean): Meta? {
    return MkyServerInfoRepository(logger, instanceName).loadAsyncOrNull(clearCache)
}

/**
 * Blocks the calling thread until the saved file has been read; null without a (readable) file.
 */
fun loadMkyServerInfoFromFile(instanceName: InstanceName, logger: MyLogger): Meta? {
    return runBlocking { MkyServerInfoRepository(logger, instanceName).loadFromFile() }
}
