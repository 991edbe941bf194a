/*
 * The tab editing screen the side menu's page-config button opens (through TabEditActivityAlias):
 * the main account's deck as a list of rows. A drag handle reorders a row, a tap on a row offers
 * "set startup pane" and "delete", and the FAB adds a tab: a tab of the account's default deck not
 * shown yet, or a Twitter/Mastodon/Misskey list, a Misskey antenna or a Misskey channel through the
 * presenters. OK saves the deck under the main account and returns RESULT_OK, so the main screen
 * builds its deck again; Cancel leaves the saved deck as it was.
 */
package com.fennoria.tab_edit

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.AppInjector
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.tab_edit.databinding.ActivityTabEditBinding
import com.fennoria.tab_edit.presenter.AddMastodonListPresenter
import com.fennoria.tab_edit.presenter.AddMisskeyAntennaPresenter
import com.fennoria.tab_edit.presenter.AddMisskeyChannelPresenter
import com.fennoria.tab_edit.presenter.AddMisskeyListPresenter
import com.fennoria.tab_edit.presenter.AddTwitterListPresenter
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * Edits in this class change the Deck held in mDeck in place; within this class only
 * doSaveAndFinish writes it, so finishing any other way drops the edits.
 */
class TabEditActivity : AppCompatActivity() {

    // TabEditActivity_MembersInjector (through AppInjector)
    lateinit var sharedUtilProvider: SharedUtilProvider
    /**
     * These stay unset until AppInjector.inject runs at the start of onCreate; reading any of
     * them, or mainAccountIdWIN, before that throws UninitializedPropertyAccessException.
     */
    lateinit var accountProvider: AccountProvider
    lateinit var accountRepository: AccountRepository
    lateinit var iconProvider: IconProvider
    lateinit var mainUseCaseProvider: MainUseCaseProvider

    /**
     * Resolved from Koin on first access, not at construction.
     */
    val editionDetector: EditionDetector by inject()

    val logger = MyLogger("[TabEdit]: ")

    private lateinit var binding: ActivityTabEditBinding

    /**
     * The deck being edited. Changes are made on the deck itself; assigning the value again
     * publishes them, so the list redraws.
     */
    val mDeck = MutableLiveData<Deck?>()

    /**
     * Read from the provider on every access rather than cached, so the save in doSaveAndFinish
     * uses whatever the main account is at that moment.
     */
    val mainAccountIdWIN: AccountIdWIN
        get() = accountProvider.mainAccountIdWIN

    val mainAccountId: AccountId
        get() = accountProvider.mainAccountId

    /**
     * Each presenter is built on the first tap of its menu item and keeps this activity.
     */
    private val addTwitterListPresenter by lazy { AddTwitterListPresenter(this) }
    private val addMastodonListPresenter by lazy { AddMastodonListPresenter(this) }
    private val addMisskeyListPresenter by lazy { AddMisskeyListPresenter(this) }
    private val addMisskeyAntennaPresenter by lazy { AddMisskeyAntennaPresenter(this) }
    private val addMisskeyChannelPresenter by lazy { AddMisskeyChannelPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to come before the two provider calls below, and the theme is set before
        // super.onCreate and the inflation so the inflated views take it.
        AppInjector.inject(this)

        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        binding = ActivityTabEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The deck is set before the adapter and the observer exist; the observer still receives
        // this value once the activity starts.
        mDeck.value = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, accountProvider.mainAccountServiceType)
        dumpDeck("loaded")

        // A tap and a long press both open the same pane menu; the long press returns true so it
        // is consumed.
        val adapter = object : TabEditAdapter(this) {
            override fun onClick(position: Int, view: View) {
                showPaneMenu(position)
            }

            override fun onLongClick(position: Int, view: View): Boolean {
                showPaneMenu(position)
                return true
            }
        }
        // Only up and down drags are allowed; the swipe flags are 0, so onSwiped is never reached.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val deck = mDeck.value ?: return false
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                // A holder can report NO_POSITION (-1) while the layout changes; such moves and
                // moves past the deck's size are refused.
                if (from < 0 || to < 0 || from >= deck.size || to >= deck.size) return false
                // movePane changes the list without assigning mDeck, so the observer stays quiet
                // and only notifyItemMoved animates the step; a full notifyDataSetChanged here
                // would rebind every row mid-drag.
                movePane(from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // Drags start from the row's drag handle only.
            override fun isLongPressDragEnabled(): Boolean = false
        })
        // Long-press dragging is off below, so the adapter gets the helper to start drags from its
        // rows itself.
        adapter.setItemTouchHelper(itemTouchHelper)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        itemTouchHelper.attachToRecyclerView(binding.list)

        // Any assignment of mDeck redraws the whole list, so every edit except a drag must assign
        // the deck again to show.
        mDeck.observe(this) {
            adapter.notifyDataSetChanged()
        }

        binding.fab.setOnClickListener { showAddAccountMenu() }
        // Cancel sets no result, so the caller receives RESULT_CANCELED, Android's default.
        binding.okButton.setOnClickListener { doSaveAndFinish(Activity.RESULT_OK) }
        binding.cancelButton.setOnClickListener { finish() }
        // No menu of this screen is known besides the FAB's.
        binding.menuButton.visibility = View.GONE
    }

    fun dumpDeck(message: String) {
        logger.dd {
            // Logs the pane type names in order, joined with ", ", or "null" when there is no
            // deck.
            val deck = mDeck.value
            "$message: " + (deck?.value?.joinToString { it.type.name } ?: "null")
        }
    }

    /**
     * Saves the edited deck under the main account (where the main screen loads it) and closes the
     * screen with resultCode.
     */
    fun doSaveAndFinish(resultCode: Int) {
        // With no deck nothing is saved, yet the result is still set and the screen closes.
        mDeck.value?.save(mainAccountIdWIN)
        dumpDeck("saved")
        setResult(resultCode)
        finish()
    }

    fun movePane(from: Int, to: Int) {
        // Remove then insert at the new index: panes [A, B, C] moved 0 -> 2 become [B, C] and then
        // [B, C, A].
        val panes = mDeck.value?.value ?: return
        val paneInfo = panes.removeAt(from)
        panes.add(to, paneInfo)
        dumpDeck("moved $from -> $to")
    }

    fun removePane(position: Int) {
        val deck = mDeck.value ?: return
        // Throws IndexOutOfBoundsException for a position outside the list; showPaneMenu checks
        // the position with getOrNull before offering this.
        deck.value.removeAt(position)
        dumpDeck("removed $position")
        mDeck.value = deck
    }

    /**
     * Marks the pane at position as the only startup pane.
     */
    fun setStartupPane(position: Int) {
        val deck = mDeck.value ?: return
        // Every pane's flag is rewritten: position 1 of three panes gives false, true, false, and
        // a position outside the list clears all of them.
        deck.value.forEachIndexed { index, paneInfo -> paneInfo.isStartupPane = index == position }
        mDeck.value = deck
    }

    private fun showPaneMenu(position: Int) {
        // A stale position shows no menu instead of throwing.
        val paneInfo = mDeck.value?.value?.getOrNull(position) ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(paneInfo.getDefaultPageTitle(this))
        builder.addMenu(PublicResourceIds.string.set_startup_pane) { setStartupPane(position) }
        builder.addMenu(com.fennoria.common.R.string.common_delete) { removePane(position) }
        builder.create().show()
    }

    /**
     * With more than one account the account whose tab is added is chosen first.
     */
    private fun showAddAccountMenu() {
        val accounts = accountRepository.accounts
        // With zero accounts there is nothing to choose and the main account's id and service type
        // are used.
        if (accounts.size <= 1) {
            val account = accounts.firstOrNull()
            showAddTabMenu(account?.accountIdWIN ?: mainAccountIdWIN, account?.serviceType ?: accountProvider.mainAccountServiceType)
            return
        }
        val builder = createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceIds.string.add_tab)
        accounts.forEach { account: TPAccount ->
            builder.addMenu("${account.getAccountAliasOrScreenName()} (${account.serviceType.name})") {
                showAddTabMenu(account.accountIdWIN, account.serviceType)
            }
        }
        builder.create().show()
    }

    private fun showAddTabMenu(accountIdWIN: AccountIdWIN, serviceType: ServiceType) {
        val builder = createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceIds.string.add_tab)

        // The account's default tabs that its deck does not show yet
        val deck = mDeck.value ?: return
        // A default type is offered only when no pane of that type belongs to the account; for the
        // main account a pane still carrying the id a fresh PaneInfoImpl has also counts, since
        // main-account panes are added with that id (below). So a HOME pane with the default id
        // hides HOME for the main account but not for another.
        DeckFactory.defaultPaneTypes(serviceType)
            .filter { type ->
                val unsetIdWIN = PaneInfoImpl(type).accountIdWIN
                val isMain = accountIdWIN == mainAccountIdWIN
                deck.value.none { it.type == type && (it.accountIdWIN == accountIdWIN || (isMain && it.accountIdWIN == unsetIdWIN)) }
            }
            .forEach { type ->
                val paneInfo = PaneInfoImpl(type)
                // Panes for the main account keep the default id, matching the filter above.
                if (accountIdWIN != mainAccountIdWIN) {
                    paneInfo.accountIdWIN = accountIdWIN
                }
                builder.addMenu(paneInfo.getDefaultPageTitle(this)) {
                    // Adds to the deck read when this menu was built, then assigns it again so the
                    // list redraws.
                    deck.add(paneInfo)
                    dumpDeck("tab added")
                    mDeck.value = deck
                }
            }

        // Besides the default tabs each service gets its own pickers; any other service type gets
        // only the default tabs. The Twitter presenter takes the bare account id, the others the
        // WIN.
        when (serviceType) {
            ServiceType.Twitter -> {
                builder.addMenu(PublicResourceIds.string.add_list_tab) {
                    addTwitterListPresenter.showListSelectMenuForAccount(accountIdWIN.accountId)
                }
            }
            ServiceType.Mastodon -> {
                builder.addMenu(PublicResourceIds.string.add_list_tab) {
                    addMastodonListPresenter.showListSelectMenuForAccount(accountIdWIN)
                }
            }
            ServiceType.Misskey -> {
                builder.addMenu(PublicResourceIds.string.add_list_tab) {
                    addMisskeyListPresenter.showListSelectMenuForAccount(accountIdWIN)
                }
                builder.addMenu(PublicResourceIds.string.add_antenna_tab) {
                    addMisskeyAntennaPresenter.showAntennasSelectMenuForAccount(accountIdWIN)
                }
                builder.addMenu(PublicResourceIds.string.add_channel_tab) {
                    addMisskeyChannelPresenter.showChannelsSelectMenuForAccount(accountIdWIN)
                }
            }
            else -> {}
        }
        builder.create().show()
    }
}
