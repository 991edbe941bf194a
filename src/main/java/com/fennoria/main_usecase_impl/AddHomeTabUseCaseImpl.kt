package com.fennoria.main_usecase_impl

import android.widget.Toast
import androidx.annotation.StringRes
import com.fennoria.core.DeckFactory
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.main_usecase_api.AddHomeTabUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.orMainAccountIdWIN

/**
 * Adds tabs to an account's home deck. A tab that is already there (same type, same account and
 * the same list, search, ...) is not added again; a toast tells either outcome. When the deck is
 * the one the main screen shows, the screen gets the new tab at once.
 */
class AddHomeTabUseCaseImpl(private val tp: FennoRiaInterface) : AddHomeTabUseCase {

    private val logger = tp.logger

    private val currentTabAccountIdWIN: AccountIdWIN
        get() = tp.viewModel.currentTabAccountIdWIN

    private fun addSearchTab(type: PaneType, searchText: String) {
        val paneInfo = PaneInfoImpl(type)
        paneInfo.param.searchName = searchText
        addToHome(
            AccountIdWIN.DEFAULT, currentTabAccountIdWIN, paneInfo,
            R.string.add_search_tab_to_home_already_added, R.string.add_search_tab_to_home_finish,
        ) { it.param.searchName == searchText }
    }

    override fun addSearchTabToHome(searchText: String) {
        addSearchTab(PaneType.TW_SEARCH, searchText)
    }

    override fun addMstSearchTabToHome(searchText: String) {
        addSearchTab(PaneType.MST_SEARCH, searchText)
    }

    override fun addMkySearchTabToHome(searchText: String) {
        addSearchTab(PaneType.MKY_SEARCH, searchText)
    }

    override fun addBsSearchTabToHome(searchText: String) {
        addSearchTab(PaneType.BS_SEARCH, searchText)
    }

    /**
     * The user is the one this screen was opened for (its target screen name).
     */
    override fun addUserQuotedTweetsToHome() {
        val screenName = tp.viewModel.intentData.targetData?.let { ScreenName(it) }
        val paneInfo = PaneInfoImpl(PaneType.TW_QUOTED_TWEETS_OF_USER)
        paneInfo.param.screenName = screenName
        addToHome(
            AccountIdWIN.DEFAULT, currentTabAccountIdWIN, paneInfo,
            R.string.add_user_page_to_home_already_added, R.string.add_user_page_to_home_finish,
        ) { it.param.screenName == screenName }
    }

    override fun addUserListToHome(listId: Long, listName: String, targetAccountId: AccountId) {
        val paneInfo = PaneInfoImpl(PaneType.TW_LIST)
        paneInfo.param.listIdAsLong = listId
        paneInfo.param.listName = listName
        // Lists are matched by id only, so a list renamed since is still a duplicate.
        addListTab(targetAccountId.withTwitterInstance, currentTabAccountIdWIN, paneInfo) {
            it.param.listIdAsLong == listId
        }
    }

    override fun addMstListToHome(listId: Long, listName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.MST_LIST)
        paneInfo.param.listIdAsLong = listId
        paneInfo.param.listName = listName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.listIdAsLong == listId }
    }

    override fun addMkyListToHome(listId: String, listName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_LIST)
        paneInfo.param.listIdAsString = listId
        paneInfo.param.listName = listName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.listIdAsString == listId }
    }

    override fun addMkyAntennaToHome(antennaId: String, antennaName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_ANTENNA)
        paneInfo.param.antennaId = antennaId
        paneInfo.param.antennaName = antennaName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.antennaId == antennaId }
    }

    override fun addMkyClipToHome(clipId: String, clipName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_CLIP)
        paneInfo.param.clipId = clipId
        paneInfo.param.clipName = clipName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.clipId == clipId }
    }

    override fun addMkyChannelToHome(channelId: String, channelName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_CHANNEL)
        paneInfo.param.channelId = channelId
        paneInfo.param.channelName = channelName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.channelId == channelId }
    }

    override fun addBsListToHome(listUri: String, listName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.BS_LIST)
        paneInfo.param.listUri = listUri
        paneInfo.param.listName = listName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.listUri == listUri }
    }

    override fun addBsFeedToHome(feedUri: String, feedName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN) {
        val paneInfo = PaneInfoImpl(PaneType.BS_FEED)
        paneInfo.param.feedUri = feedUri
        paneInfo.param.feedName = feedName
        addListTab(targetAccountIdWIN, currentTabAccountIdWIN, paneInfo) { it.param.feedUri == feedUri }
    }

    /**
     * The local timeline of an instance, read with no account of it (a Mastodon virtual account
     * tab, as the local timeline screen opened for that instance), goes first in the main
     * account's home.
     */
    override fun addMstLocalTimelineToTop(instanceName: InstanceName) {
        val paneInfo = PaneInfoImpl(PaneType.MST_LOCAL_TIMELINE)
        paneInfo.tabAccountInstanceName = instanceName
        addToHome(
            AccountIdWIN.DEFAULT, AccountIdWIN.DEFAULT, paneInfo,
            R.string.add_user_list_to_home_already_added, R.string.add_user_list_to_home_finish,
            toTop = true,
        ) { it.tabAccountInstanceName == instanceName }
    }

    private fun addListTab(
        targetAccountIdWIN: AccountIdWIN,
        readerAccountIdWIN: AccountIdWIN,
        paneInfo: PaneInfoImpl,
        isSameTab: (PaneInfo) -> Boolean,
    ) {
        addToHome(
            targetAccountIdWIN, readerAccountIdWIN, paneInfo,
            R.string.add_user_list_to_home_already_added, R.string.add_user_list_to_home_finish,
            isSameTab = isSameTab,
        )
    }

    /**
     * Adds paneInfo to the home deck of targetAccountIdWIN (DEFAULT: the main account). The tab
     * reads with readerAccountIdWIN: a tab of the deck's own account keeps no account of its own,
     * so it follows the deck; a tab of another account is bound to that account.
     */
    private fun addToHome(
        targetAccountIdWIN: AccountIdWIN,
        readerAccountIdWIN: AccountIdWIN,
        paneInfo: PaneInfoImpl,
        @StringRes alreadyAddedMessageId: Int,
        @StringRes finishMessageId: Int,
        toTop: Boolean = false,
        isSameTab: (PaneInfo) -> Boolean,
    ) {
        val mainAccountIdWIN = tp.accountProvider.mainAccountIdWIN
        val deckAccountIdWIN = targetAccountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
        val reader = readerAccountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
        if (reader != deckAccountIdWIN) {
            paneInfo.accountIdWIN = reader
        }

        // The home deck on the screen is the main account's; any other deck is read from storage.
        val viewModel = tp.viewModel
        val showingDeck = viewModel.isHome && deckAccountIdWIN == mainAccountIdWIN
        val deck = if (showingDeck) {
            viewModel.deck
        } else {
            val serviceType = tp.accountRepository.getAccountByAccountId(deckAccountIdWIN)?.serviceType
                ?: tp.accountProvider.mainAccountServiceType
            DeckFactory(logger).loadOrDefaultDeck(deckAccountIdWIN, serviceType)
        }

        val readerOfNewTab = paneInfo.getActualAccountIdWIN(deckAccountIdWIN)
        if (deck.value.any {
                it.type == paneInfo.type && it.getActualAccountIdWIN(deckAccountIdWIN) == readerOfNewTab && isSameTab(it)
            }) {
            logger.dd { "already added: ${paneInfo.type} [$deckAccountIdWIN]" }
            Toast.makeText(tp, alreadyAddedMessageId, Toast.LENGTH_SHORT).show()
            return
        }

        if (toTop) deck.value.add(0, paneInfo) else deck.add(paneInfo)
        logger.ii("add ${paneInfo.type} to home of [$deckAccountIdWIN], read by [$readerOfNewTab]")
        if (showingDeck) {
            viewModel.saveDeckIfHome()
            viewModel.notifyPagerDataSetChanged.call(Unit)
        } else {
            deck.save(deckAccountIdWIN)
        }
        Toast.makeText(tp, finishMessageId, Toast.LENGTH_SHORT).show()
    }
}
