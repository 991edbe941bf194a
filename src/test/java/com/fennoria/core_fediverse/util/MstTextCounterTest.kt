package com.fennoria.core_fediverse.util

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The length TootStartPresenter checks against the server's limit before a toot is sent.
 */
class MstTextCounterTest {

    private val counter = MstTextCounter()

    @Test
    fun aLinkCountsAs23WhateverItsLength() {
        val url = "https://example.com/" + "a".repeat(100)
        assertEquals("see ".length + 23, counter.countTootLength("see $url", ""))
        // without a scheme it is plain text
        assertEquals("example.com".length, counter.countTootLength("example.com", ""))
    }

    @Test
    fun aRemoteMentionCountsOnlyItsUserPart() {
        assertEquals("@bob hi".length, counter.countTootLength("@bob@remote.example hi", ""))
        assertEquals("@bob hi".length, counter.countTootLength("@bob hi", ""))
    }

    @Test
    fun theContentWarningAddsToTheBodyAndEmojiCountOnce() {
        assertEquals(4 + 2, counter.countTootLength("body", "cw"))
        assertEquals(1, counter.countTootLength("\uD83D\uDE00", ""))
    }
}
