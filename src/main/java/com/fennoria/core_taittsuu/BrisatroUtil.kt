/*
 * Builds Taittsuu API clients, either from a full account or from an account id, using a new
 * TaittsuuAccountProvider on each call, and holds a shared regex for @-mentions.
 */
package com.fennoria.core_taittsuu

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount

import jp.quasatro.util.MyLogger

import brisatro.TaittsuuClient
import brisatro.TaittsuuException

object BrisatroUtil {

    val replyRegex by lazy { """@([a-zA-Z0-9_]+)""".toRegex(RegexOption.IGNORE_CASE) }

    fun getTaittsuuInstance(account: TPAccount, logger: MyLogger): TaittsuuClient {
        return TaittsuuAccountProvider(logger).getTaittsuuInstance(account)
    }

    /**
     * The id lookup can return null. In that case a TaittsuuException wrapping an
     * IllegalStateException is thrown, so callers get either a client or an exception.
     */
    fun getTaittsuuInstance(accountIdWIN: AccountIdWIN, logger: MyLogger): TaittsuuClient {
        return TaittsuuAccountProvider(logger).getTaittsuuInstance(accountIdWIN)
            ?: throw TaittsuuException(IllegalStateException("no account for $accountIdWIN"))
    }
}
