package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.Deck
import com.fennoria.domain.ServiceType
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Moves the home tabs that the first versions stored per Twitter user id
 * ("HomePaneinfoJson_<user id>", a JSON array of pane JSON texts, the form a deck is stored in)
 * to the account's deck, once: an account that already has a deck keeps it, and the old entry is
 * removed either way.
 */
class MigratePaneInfoUseCase(private val logger: MyLogger) : KoinComponent {
    private val accountRepository: AccountRepository by inject()

    fun migrate(context: Context) {
        val pref = PrefUtil.getSharedPreferences(context) ?: return
        val editor = pref.edit()
        var migrated = 0
        accountRepository.accounts
            .filter { it.serviceType == ServiceType.Twitter }
            .forEach { account ->
                val oldKey = PREF_KEY_OLD_HOME_PANE_INFO_PREFIX + account.accountId.rawValue
                val json = pref.getString(oldKey, null) ?: return@forEach
                val deckKey = Deck.prefKey(account.accountIdWIN)
                if (!pref.contains(deckKey)) {
                    editor.putString(deckKey, json)
                    migrated++
                    logger.ii("migrated home tabs of [${account.accountIdWIN}]")
                }
                editor.remove(oldKey)
            }
        logger.dd { "migrated: $migrated accounts" }
        editor.apply()
    }

    companion object {
        private const val PREF_KEY_OLD_HOME_PANE_INFO_PREFIX = "HomePaneinfoJson_"
    }
}
