/*
 * Checks how PaneInfoImpl reads back from its JSON text, which pane types fall back on bad input,
 * and how a tab key is built from the pane type and its parameters. It also covers which panes can
 * be stored, which parts of a pane count for equality, and how the colour defaults.
 */
package com.fennoria.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabKey
import com.fennoria.domain.TPColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaneInfoImplTest {

    @Test
    fun jsonTextReadsBackToAnEqualPaneWithTheSameKeyAndTitle() {
        val pane = PaneInfoImpl(PaneType.MKY_CHANNEL)
        pane.param.channelId = "9abc"
        pane.param.channelName = "Cats"
        pane.isStartupPane = true

        // The pane is round-tripped through toJsonText and fromJson, so the channel id, channel
        // name and startup flag must all survive the JSON.
        val read = PaneInfoImpl.fromJson(pane.toJsonText())

        assertEquals(PaneType.MKY_CHANNEL, read.type)
        assertEquals(pane, read)
        assertTrue(read.isStartupPane)
        // The key is the type's prefix followed by the channel id: "mky_channel" + "_" + "9abc".
        assertEquals(TabKey("mky_channel_9abc"), read.tabKey)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A channel pane uses its stored channel name as its default title.
        assertEquals("Cats", read.getDefaultPageTitle(context))
        assertTrue(read.isDBStorableType)
    }

    @Test
    fun unknownOrBrokenJsonGivesTheHomeTimeline() {
        assertEquals(PaneType.TW_HOME_TIMELINE, PaneInfoImpl.fromJson("{\"type\":\"NO_SUCH_TYPE\"}").type)
        // An unknown type name and text that is not JSON both fall back to the Twitter home
        // timeline instead of throwing.
        assertEquals(PaneType.TW_HOME_TIMELINE, PaneInfoImpl.fromJson("not json").type)
    }

    @Test
    fun userTimelineKeysDifferByUserAndMode() {
        val replies = PaneInfoImpl(PaneType.MST_USER_TOOTS)
        replies.param.screenNameWIN = ScreenNameWIN.of("alice", "mstdn.example")
        val media = PaneInfoImpl(PaneType.MST_USER_TOOTS)
        media.param.screenNameWIN = ScreenNameWIN.of("alice", "mstdn.example")
        media.param.userTweetMode = PaneParam.UserTweetMode.Media

        assertEquals(TabKey("mst_user_toots_alice_mstdn.example"), replies.tabKey)
        // A non-default user tweet mode adds a suffix to the key, so the same user's toots and
        // media tabs get separate keys.
        assertEquals(TabKey("mst_user_toots_alice_mstdn.example_media"), media.tabKey)

        val tw = PaneInfoImpl(PaneType.TW_USER_TWEET)
        tw.param.screenName = ScreenName("bob")
        // The Twitter user timeline key starts with "mytweet", not with the type name.
        assertEquals(TabKey("mytweet_bob"), tw.tabKey)
    }

    @Test
    fun listsOfUsersKeepNoRecordsAndTheInvalidTypeHasNoProperty() {
        // A follow-requests list has no tab key, and a blocks list cannot be stored; both are
        // lists of users.
        assertNull(PaneInfoImpl(PaneType.MST_FOLLOW_REQUESTS).tabKey)
        assertFalse(PaneInfoImpl(PaneType.TW_BLOCKS).isDBStorableType)
        // INVALID has no entry in the property collection, so it cannot be stored either.
        assertNull(PaneInfoPropertyCollection[PaneType.INVALID])
        assertFalse(PaneInfoImpl(PaneType.INVALID).isDBStorableType)
    }

    @Test
    fun panesDifferingOnlyInColorAreOneKeyInASet() {
        val colored = PaneInfoImpl(PaneType.TW_REPLY)
        colored.param.color = TPColor.COLOR_HEART
        // Colour is not part of equality or the hash, so two reply panes that differ only in
        // colour count as one element in the set.
        assertEquals(1, hashSetOf(PaneInfoImpl(PaneType.TW_REPLY), colored).size)
    }

    @Test
    fun colorFallsBackToTheGivenDefaultUntilOneIsChosen() {
        val pane = PaneInfoImpl(PaneType.TW_REPLY)
        // Until a colour is set on the pane, the caller's default is returned.
        assertEquals(TPColor.COLOR_GRAY, pane.getColorOrDefaultIconColor(TPColor.COLOR_GRAY))
        pane.param.color = TPColor.COLOR_HEART
        assertEquals(TPColor.COLOR_HEART, pane.getColorOrDefaultIconColor(TPColor.COLOR_GRAY))
    }
}
