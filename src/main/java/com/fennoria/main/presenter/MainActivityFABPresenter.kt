package com.fennoria.main.presenter

import android.view.View
import androidx.core.content.ContextCompat
import com.fennoria.FennoRia
import com.fennoria.core.FabInfo
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * Sets up the main screen's floating button as the tab in front asks: hidden, "add" or "search".
 * A press goes to the view model (fabClicked / fabClickedEvent), which the tab listens to.
 */
class MainActivityFABPresenter(private val tp: FennoRia) {

    fun setupFAB(fab: ExtendedFloatingActionButton, fabInfo: FabInfo) {
        tp.logger.dd { "fab: ${fabInfo.fabType}" }
        when (fabInfo.fabType) {
            MainActivityViewModelImpl.FabType.Hidden -> {
                fab.hide()
                fab.setOnClickListener(null)
                return
            }
            MainActivityViewModelImpl.FabType.AddIcon -> {
                fab.icon = ContextCompat.getDrawable(tp, com.fennoria.R.drawable.baseline_add_24)
            }
            MainActivityViewModelImpl.FabType.SearchIcon -> {
                fab.icon = TPIcons.search.withColor(TPColor.COLOR_WHITE_FF).toDrawable(tp)
            }
        }
        fab.setOnClickListener { v: View ->
            tp.logger.dd { "fab clicked" }
            if (v.isEnabled) {
                tp.viewModel.onFabClicked()
            }
        }
        fab.show()
    }
}
