/*
 * Lets the user pick one of an account's Misskey antennas and appends an antenna pane to the deck
 * held by TabEditActivity. The flow matches the Mastodon list presenter. A per-account cache is
 * checked first; on a miss the antennas are loaded in the activity's lifecycle scope. An empty
 * result shows a toast and is not cached. The menu keeps the loaded order, and every entry uses
 * the same antenna icon. Choosing an entry adds an MKY_ANTENNA pane to mDeck's current value and
 * assigns that value back.
 */
package com.fennoria.tab_edit.presenter

import androidx.lifecycle.lifecycleScope
import android.widget.Toast
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadMkyAntennasUseCase
import jp.quasatro.util.fixBounds
import kotlinx.coroutines.launch
import misskey4j.entity.Antenna

class AddMisskeyAntennaPresenter(private val activity: TabEditActivity) {
    private val logger = activity.logger
    /**
     * Per-account cache that lasts as long as this presenter; only non-empty results are stored.
     */
    private val mLastLoadedAntennaMap = HashMap<AccountIdWIN, List<Antenna>>()
    private fun showAntennasSelectAndAddMenu(list: List<Antenna>, accountIdWIN: AccountIdWIN) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.add_antenna_tab)
        for (item in list) {
            val name = item.name
            // Each entry gets its own drawable instance, and fixBounds runs on it before it is
            // wrapped in MenuIcon.
            val drawable = TPIcons.antennasView.toDrawableWithBounds(activity)
            drawable.fixBounds()
            builder.addMenu(MenuIcon(drawable), name) {
                val paneInfo = PaneInfoImpl(PaneType.MKY_ANTENNA)
                paneInfo.param.antennaId = item.id
                paneInfo.param.antennaName = item.name
                // Set for every account, including the main one, unlike the Mastodon list
                // presenter, which skips it for the main account.
                paneInfo.accountIdWIN = accountIdWIN.orMainAccountIdWIN()
                activity.mDeck.value?.add(paneInfo)
                activity.dumpDeck("antenna added")

                // The in-place add does not set mDeck.value, so the same deck is reassigned to
                // signal the change.
                activity.mDeck.value = activity.mDeck.value
            }
        }
        builder.create().show()
    }

    fun showAntennasSelectMenuForAccount(accountIdWIN: AccountIdWIN) {
        val lastLoadedAntennaList = mLastLoadedAntennaMap[accountIdWIN]
        if (lastLoadedAntennaList != null) {
            showAntennasSelectAndAddMenu(lastLoadedAntennaList, accountIdWIN)
        } else {
            activity.lifecycleScope.launch {
                val loadMkyAntennasUseCase = LoadMkyAntennasUseCase()
                val antennaList = loadMkyAntennasUseCase.getAsync(activity, accountIdWIN, logger)
                if (antennaList.isEmpty()) {
                    Toast.makeText(activity, R.string.no_antennas, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                mLastLoadedAntennaMap[accountIdWIN] = antennaList
                showAntennasSelectAndAddMenu(antennaList, accountIdWIN)
            }
        }
    }
}
