package com.fennoria.side_navigation

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fennoria.core.FennoRiaInterface
import com.fennoria.main_usecase_impl.usecase.ShowAccountListPresenter

/**
 * State of the side menu: whether the tab edit button shows (only for the home deck).
 */
class NavigationDrawerViewModel : ViewModel() {

    val visiblePageConfigButton = MutableLiveData(false)

    /**
     * The account list (switch, add, ...) of the main screen.
     */
    fun showAccountListMenu(activity: Activity?) {
        val tp = activity as? FennoRiaInterface ?: return
        ShowAccountListPresenter(tp).show()
    }
}
