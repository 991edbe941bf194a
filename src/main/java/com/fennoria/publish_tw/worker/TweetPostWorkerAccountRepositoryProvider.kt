/*
 * Gets the AccountRepository from Koin; TweetPostWorker must be a KoinComponent.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.auth_api.AccountRepository
import org.koin.core.component.get

internal fun TweetPostWorker.getAccountRepository(): AccountRepository = get()
