/*
 * Tests DeckFactory against decks saved per account: a saved deck loads back in its order, a
 * Misskey account with nothing saved gets a default deck that starts on its home tab, the bookmark
 * tab is inserted after the like tab, and zone filtering drops tabs of other services.
 */
package com.fennoria.core

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeckFactoryTest {

    private val factory = DeckFactory(MyLogger("test"))
    /**
     * This account pairs an id with an instance name. Deck.save keys the stored deck on it, and
     * loadOrDefaultDeck uses the same key to read it back.
     */
    private val account = AccountIdWIN(AccountId("42"), InstanceName("mstdn.example"))

    @Test
    fun savedDeckLoadsBackInOrder() {
        val deck = Deck()
        deck.add(PaneInfoImpl(PaneType.MST_HOME_TIMELINE))
        deck.add(PaneInfoImpl(PaneType.MST_LIST).apply { param.listIdAsString = "7"; param.listName = "friends" })
        deck.save(account)

        // Since a deck was saved for this account just above, the Mastodon default is not used
        // here.
        val loaded = factory.loadOrDefaultDeck(account, ServiceType.Mastodon)

        assertEquals(listOf(PaneType.MST_HOME_TIMELINE, PaneType.MST_LIST), loaded.value.map { it.type })
        assertEquals("friends", loaded.value[1].param.listName)
    }

    @Test
    fun withNothingSavedTheServiceDefaultStartsOnItsHome() {
        val deck = factory.loadOrDefaultDeck(AccountIdWIN(AccountId("1"), InstanceName("misskey.example")), ServiceType.Misskey)

        assertTrue(deck.value.all { it.type.serviceType == ServiceType.Misskey })
        // startupPaneIndex points into value, so the pane at that index must be the Misskey home
        // timeline.
        assertEquals(PaneType.MKY_HOME_TIMELINE, deck.value[deck.startupPaneIndex].type)
    }

    @Test
    fun bookmarkTabGoesAfterTheLikeTabOnce() {
        val deck = Deck()
        deck.add(PaneInfoImpl(PaneType.TW_HOME_TIMELINE))
        deck.add(PaneInfoImpl(PaneType.TW_LIKE))
        deck.add(PaneInfoImpl(PaneType.TW_LISTS))

        DeckFactory.addBookmarkTabAfterLikeTab(deck)
        // The second call finds a bookmark tab already present and adds nothing, so the deck ends
        // with four panes, not five.
        DeckFactory.addBookmarkTabAfterLikeTab(deck)

        assertEquals(
            listOf(PaneType.TW_HOME_TIMELINE, PaneType.TW_LIKE, PaneType.TW_BOOKMARK, PaneType.TW_LISTS),
            deck.value.map { it.type },
        )
    }

    @Test
    fun zonePaneEditionKeepsOnlyFediverseAndBlueskyTabs() {
        val deck = Deck()
        listOf(PaneType.TW_HOME_TIMELINE, PaneType.MST_HOME_TIMELINE, PaneType.BS_FEEDS, PaneType.TAI_NEWS)
            .forEach { deck.add(PaneInfoImpl(it)) }

        // The deck is filtered in place: the Twitter and TAI panes are dropped, and the Mastodon
        // and Bluesky panes keep their order.
        factory.filterZonePaneAvailableTabs(deck)

        assertEquals(listOf(PaneType.MST_HOME_TIMELINE, PaneType.BS_FEEDS), deck.value.map { it.type })
    }
}
