/*
 * Wraps MstInstanceInfoRepository, building a new repository for each call and passing clearCache
 * through. The OrNull and OrThrow variants differ only in whether they call loadAsyncOrNull or
 * loadAsync. The file variant blocks the calling thread on the repository's file load.
 */
package com.fennoria.shared_core

import com.fennoria.domain.InstanceName
import com.fennoria.shared_core.repository.MstInstanceInfoRepository

import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking

import mastodon4j.api.entity.Instance

suspend fun loadMstInstanceInfoAsyncOrNull(instanceName: InstanceName, logger: MyLogger, clearCache: Boolean): Instance? {
    return MstInstanceInfoRepository(logger, instanceName).loadAsyncOrNull(clearCache)
}

suspend fun loadMstInstanceInfoAsyncOrThrow(instanceName: InstanceName, logger: MyLogger, clearCache: Boolean): Instance {
    return MstInstanceInfoRepository(logger, instanceName).loadAsync(clearCache)
}

/**
 * Blocks the calling thread until the saved file has been read; null without a (readable) file.
 */
fun loadMstInstanceInfoFromFile(instanceName: InstanceName, logger: MyLogger): Instance? {
    return runBlocking { MstInstanceInfoRepository(logger, instanceName).loadFromFile() }
}
