package com.fennoria.core

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fennoria.auth_api.AccountProvider
import org.koin.core.context.GlobalContext

/**
 * The main activity's view model as the DI graph and the data binding see it. The account provider
 * is injected (MainActivityViewModel_MembersInjector) or, without that, taken from Koin.
 */
abstract class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    lateinit var accountProvider: AccountProvider

    init {
        GlobalContext.getOrNull()?.getOrNull<AccountProvider>()?.let { accountProvider = it }
    }
}
