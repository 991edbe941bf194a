/*
 * Collects checks of small shared rules. They cover stepping Misskey ids to their neighbours,
 * reading colors from a theme URL, and parsing an instance version. They also cover marking
 * subscriber editions in a version string, the hex and whitespace helpers, and turning exceptions
 * into user messages. Each test builds what it needs and compares return values directly; no state
 * is shared between tests.
 */
package com.fennoria.shared_core.util

import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.MisskeyIdConverter
import com.fennoria.shared_core.theme.ThemeUrl
import com.fennoria.shared_core.theme.ThemeUrlConverter
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {

    @Test
    fun misskeyIdsStepByOneInTheirOwnForm() {
        val converter = MisskeyIdConverter(MyLogger(""))
        // aid: base 36
        assertEquals("9a", converter.makeNextMisskeyId("99"))
        // Stepping down from "99" needs no carry and gives "98". Stepping up gave "9a" because a
        // follows 9 among the base-36 digits.
        assertEquals("98", converter.makePreviousMisskeyId("99"))
        // ULID: stays 26 characters and keeps the order
        val ulid = "01HQ5Z8Q3K0000000000000000"
        val next = converter.makeNextMisskeyId(ulid)
        assertEquals(26, next.length)
        assertTrue(next > ulid)
        // Converting to longs keeps the same order, so a stepped id also sorts after the original
        // as a number.
        assertTrue(converter.misskeyIdToLongId(next) > converter.misskeyIdToLongId(ulid))
    }

    @Test
    fun longAidxIdsStepToTheirNeighbours() {
        val converter = MisskeyIdConverter(MyLogger(""))
        // For this 16-character id only the last character moves: 1234 becomes 1235 and 1233.
        assertEquals("9mzqxyr3abcd1235", converter.makeNextMisskeyId("9mzqxyr3abcd1234"))
        assertEquals("9mzqxyr3abcd1233", converter.makePreviousMisskeyId("9mzqxyr3abcd1234"))
    }

    @Test
    fun themeUrlReadsMessageBackgrounds() {
        val theme = ThemeUrlConverter(MyLogger("")).fromUrl(ThemeUrl("https://app.example/d/?theme=Light&bg=fcfcfc&mymsgbg=123456&otmsgbg=654321"))
        // Each parameter gives six hex digits, and the color comes back fully opaque with 0xFF in
        // front.
        assertEquals(0xFF123456.toInt(), theme.bgMyMessageColor.value)
        assertEquals(0xFF654321.toInt(), theme.bgOtherMessageColor.value)
    }

    @Test
    fun themeUrlWithANonHexGradientKeepsItsColors() {
        val theme = ThemeUrlConverter(MyLogger("")).fromUrl(ThemeUrl("https://app.example/d/?theme=Light&bg=fcfcfc&g=zz&t=123456"))
        // g=zz is not hex, so the gradient level comes back as 256. The title color from t is
        // still read, so one bad parameter does not stop the others from being read.
        assertEquals(256, theme.bgGradDiffLevel)
        assertEquals(0xFF123456.toInt(), theme.titleTextColor.value)
    }

    @Test
    fun instanceVersionWithLeadingLettersIsRead() {
        // "v4.2.0" gives 40200: the leading letter is skipped, and 4 × 10000 + 2 × 100 + 0 =
        // 40200.
        assertEquals(40200L, Mastodon4jUtil.getInstanceVersionLong("v4.2.0"))
    }

    @Test
    fun subscriberEditionsGetTheSubsMarkOnTheVersion() {
        val text = "FennoRia v12.3.4/r100"
        // Only the subscription edition inserts "(subs)" directly after the version number and
        // before "/r100". The other edition returns the text unchanged.
        assertEquals("FennoRia v12.3.4(subs)/r100", SharedUtil.replaceSubsVersion(FennoRiaEdition.FreeWithSubscription, text))
        assertEquals(text, SharedUtil.replaceSubsVersion(FennoRiaEdition.FreeNoSubscription, text))
    }

    @Test
    fun colorsAndTextHelpers() {
        // The alpha byte is dropped: 0xFF336699 becomes "336699".
        assertEquals("336699", SharedUtil.hex(0xFF336699.toInt()))
        // The trailing space, newline and tab are all cut, and the text before them stays.
        assertEquals("body", SharedUtil.trimTrailingWhitespace("body \n\t").toString())
    }

    @Test
    fun onlyNetworkErrorsAreRestErrors() {
        // An IllegalStateException is not a network error, so the REST conversion gives null. A
        // SocketTimeoutException wrapped as the cause of a RuntimeException is still found and
        // gives a Toast.
        assertNull(CoroutineUtil.convertRestExceptionToMessage(null, IllegalStateException("x")))
        val timeout = CoroutineUtil.convertRestExceptionToMessage(null, RuntimeException(SocketTimeoutException()))
        assertTrue(timeout is ExceptionToMessageConverter.Result.Toast)
        assertEquals("timeout", timeout!!.message)
        // anything else falls back to the common failure message with the error's text
        val common = CoroutineUtil.convertCommonExceptionToMessage(null, IOException("closed"))
        // The common message is the failure line, a newline, then the exception's own message
        // ("closed").
        assertEquals("failed\nclosed", common.message.toString())
    }
}
