package com.fennoria.db_api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonCompressUtilTest {

    @Test
    fun roundTripsJsonThroughZstd() {
        val json = """{"id":"1","text":"こんにちは","user":{"screen_name":"alice"}}"""
        assertEquals(json, JsonCompressUtil.decompressJson(JsonCompressUtil.compressJson(json)))
        assertNull(JsonCompressUtil.decompressJson(null))
    }

    @Test
    fun retriesWithALargerBufferWhenTheFirstIsTooSmall() {
        // 300 KB of repeated text compresses to a few KB, so the first buffer (200 KB) is too small
        val json = "[" + (1..15000).joinToString(",") { """{"n":0}""" }.padEnd(300 * 1024, ' ') + "]"
        assertEquals(json, JsonCompressUtil.decompressJson(JsonCompressUtil.compressJson(json)))
    }
}
