/*
 * Runs one background check of a Twitter account and brings the stored account in line with the
 * screen name Twitter reports. start launches a single coroutine: verifyCredentials goes over the
 * network on the IO dispatcher, then the stored account is read, compared and, if needed,
 * rewritten through accountRepository and, for the main account, accountProvider. A
 * TwitterException or a missing stored account ends the coroutine early, and nothing is written.
 */
package com.fennoria.main_usecase_impl.usecase

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

/**
 * Verifies the credentials of the Twitter account accountId. When the screen name changed since
 * the account was stored, the account is stored again under the new name (the current account's
 * saved data too) and the main screen restarts to read it.
 */
class TwVerifyCredentialsUseCase(
    private val tp: FennoRiaInterface,
    private val accountId: AccountId,
) {
    private val logger = tp.logger

    fun start() {
        // The coroutine belongs to tp's lifecycleScope, so when that lifecycle is destroyed an
        // unfinished check is cancelled.
        tp.lifecycleScope.launch {
            val user = try {
                // Only the network call runs on IO; the repository writes and the Toasts below run
                // back on the scope's main dispatcher.
                withContext(Dispatchers.IO) {
                    Stats.useNetworkConnection {
                        Twitter4JUtil.getTwitterInstance(accountId).verifyCredentials()
                    }
                }
            } catch (e: TwitterException) {
                // Only TwitterException is caught here; the error is logged and passed to the
                // event bus, and no account data is touched.
                logger.ee(e)
                tp.eventBus.handleException(e)
                return@launch
            }

            val account = tp.accountRepository.getAccountByAccountId(accountId.withTwitterInstance)
            // A null account means the verified account is not stored here, so there is nothing to
            // update.
            if (account == null) {
                logger.ee("アカウント不明: $accountId")
                return@launch
            }

            // スクリーン名が変更されていれば保存する
            val prevScreenName = account.screenName.rawValue
            // For example, stored "alice" and a server name of "alice2" take the update path,
            // while equal names skip to the final Toast without any write.
            if (prevScreenName != user.screenName) {
                logger.ii("update credentials [$prevScreenName] -> [${user.screenName}]")
                // copy keeps every other field and rebuilds only screenNameWIN, reusing the
                // account's existing instanceName.
                val newAccount = account.copy(
                    screenNameWIN = ScreenNameWIN(ScreenName(user.screenName), account.instanceName)
                )
                tp.accountRepository.updateAccount(newAccount)
                // The saved current-account copy is rewritten only when the updated account is the
                // main account.
                if (tp.accountProvider.mainAccountIdWIN == newAccount.accountIdWIN) {
                    tp.accountProvider.saveCurrentAccountToSharedPreferences(newAccount)
                }
                Toast.makeText(tp, "Account data updated", Toast.LENGTH_SHORT).show()

                // メイン画面は再起動する
                SharedUtil.doRestartFennoRiaActivity(tp)
                // Returning here keeps the second Toast from showing after the restart.
                return@launch
            }
            // When the name is unchanged, the same message is shown although nothing was written.
            Toast.makeText(tp, "Account data updated", Toast.LENGTH_SHORT).show()
        }
    }
}
