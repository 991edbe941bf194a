/*
 * Process-wide counters of the resources in use: database accesses, network connections, local
 * files, Realm accesses and image load tasks, plus the names of the background tasks running and
 * the emoji animation state. Each kind has a count of accesses opened and one of those closed, so
 * the difference is the number in use. The use* helpers count around a block; the NoSuspend forms
 * are for code outside coroutines.
 */
package com.fennoria.domain

import java.util.Collections

object Stats {
    var sDBAccessingCount = 0
    var sClosedDBAccessCount = 0

    var sNetworkConnections = 0
    var sClosedNetworkConnections = 0

    var sLocalAccessingFiles = 0
    var sClosedLocalAccessingFiles = 0

    var sRealmAccessingCount = 0
    var sClosedRealmAccessCount = 0

    var sImageLoadTaskCount = 0
    var sClosedImageLoadTaskCount = 0

    /**
     * Names of the background tasks running now; tasks add themselves on start and remove
     * themselves when done, from any thread.
     */
    val sRunningTaskSet: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    var animationFPS = 0
    var animationDrawableCount = 0

    @JvmStatic
    fun incClosedDBAccessCount() {
        synchronized(this) { sClosedDBAccessCount++ }
    }

    @JvmStatic
    fun incClosedNetworkConnections() {
        synchronized(this) { sClosedNetworkConnections++ }
    }

    @JvmStatic
    fun incClosedLocalAccessingFiles() {
        synchronized(this) { sClosedLocalAccessingFiles++ }
    }

    @JvmStatic
    fun incClosedRealmAccessCount() {
        synchronized(this) { sClosedRealmAccessCount++ }
    }

    @JvmStatic
    fun incClosedImageLoadTaskCount() {
        synchronized(this) { sClosedImageLoadTaskCount++ }
    }

    suspend fun <T> useDBAccess(block: suspend () -> T): T {
        synchronized(this) { sDBAccessingCount++ }
        try {
            return block()
        } finally {
            incClosedDBAccessCount()
        }
    }

    @JvmStatic
    fun <T> useDBAccessNoSuspend(block: () -> T): T {
        synchronized(this) { sDBAccessingCount++ }
        try {
            return block()
        } finally {
            incClosedDBAccessCount()
        }
    }

    suspend fun <T> useNetworkConnection(block: suspend () -> T): T {
        synchronized(this) { sNetworkConnections++ }
        try {
            return block()
        } finally {
            incClosedNetworkConnections()
        }
    }

    @JvmStatic
    fun <T> useNetworkConnectionNoSuspend(block: () -> T): T {
        synchronized(this) { sNetworkConnections++ }
        try {
            return block()
        } finally {
            incClosedNetworkConnections()
        }
    }

    suspend fun <T> useLocalAccessingFiles(block: suspend () -> T): T {
        synchronized(this) { sLocalAccessingFiles++ }
        try {
            return block()
        } finally {
            incClosedLocalAccessingFiles()
        }
    }

    @JvmStatic
    fun <T> useLocalAccessingFilesNoSuspend(block: () -> T): T {
        synchronized(this) { sLocalAccessingFiles++ }
        try {
            return block()
        } finally {
            incClosedLocalAccessingFiles()
        }
    }

    suspend fun <T> useRealmAccess(block: suspend () -> T): T {
        synchronized(this) { sRealmAccessingCount++ }
        try {
            return block()
        } finally {
            incClosedRealmAccessCount()
        }
    }

    @JvmStatic
    fun <T> useRealmAccessNoSuspend(block: () -> T): T {
        synchronized(this) { sRealmAccessingCount++ }
        try {
            return block()
        } finally {
            incClosedRealmAccessCount()
        }
    }
}
