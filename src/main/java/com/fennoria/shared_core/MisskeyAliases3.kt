package com.fennoria.shared_core

import com.fennoria.domain.InstanceName
import com.fennoria.shared_core.repository.MkyServerInfoRepository

import jp.quasatro.util.MyLogger

import misskey4j.entity.Meta

/**
 * Same pattern as the Mastodon helpers, using a new MkyServerInfoRepository per call.
 */
suspend fun loadMkyServerInfoAsyncOrNull(instanceName: InstanceName, logger: MyLogger, clearCache: Boolean): Meta? {
    return MkyServerInfoRepository(logger, instanceName).loadAsyncOrNull(clearCache)
}

fun InstanceName.loadMkyServerInfoFromFile(logger: MyLogger): Meta {
    return MkyServerInfoRepository(logger, this).loadFromFile()
}
