/*
 * Gets the SharedUtilProvider from Koin for use inside TweetPostWorker.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.shared_api.SharedUtilProvider
import org.koin.core.component.get

internal fun TweetPostWorker.getSharedUtil(): SharedUtilProvider = get()
