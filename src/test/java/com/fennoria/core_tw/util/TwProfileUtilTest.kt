/*
 * Checks that TwProfileUtil.extractCommonEntities finds the hashtags and mentions of a profile
 * text, in the order they appear.
 */
package com.fennoria.core_tw.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwProfileUtilTest {

    @Test
    fun profileMentionsAndHashtagsBecomeLinksInTextOrder() {
        val entities = TwProfileUtil.extractCommonEntities("#tw fan, ask @bob or @carol", null)

        assertEquals(listOf("#tw", "@bob", "@carol"), entities.map { it.displayText })
        // start is inclusive and end exclusive: #tw covers 0 to 3, and @bob covers 13 to 17.
        assertEquals(listOf(0 to 3, 13 to 17, 21 to 27), entities.map { it.start to it.end })
        assertEquals("https://twitter.com/bob", entities[1].linkUrl)
    }
}
