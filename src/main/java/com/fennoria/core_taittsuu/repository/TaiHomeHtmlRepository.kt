/*
 * Fetches the account's home page as raw HTML, keeps it in a per-account cache file and parses it
 * into a TaiHomeHtmlResult. The text from loadJsonFromAPI is HTML, not JSON, and createObject
 * receives text of that kind and hands it to the HTML parser.
 */
package com.fennoria.core_taittsuu.repository

import com.fennoria.core_taittsuu.BrisatroUtil
import com.fennoria.core_taittsuu.parser.TaiHomeHtmlParser
import com.fennoria.core_taittsuu.parser.TaiHomeHtmlResult
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import brisatro.methods.methods
import jp.quasatro.util.toCommaSeparatedString

// ホーム画面HTMLのキャッシュデータ
class TaiHomeHtmlRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<TaiHomeHtmlResult>(logger) {

    /**
     * The file name is fixed, so each account keeps exactly one cached copy of its home page.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "home.html", 300)

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // The block's last expression, the page text, becomes html.
        val html = Stats.useNetworkConnection {
            val taittsuu = BrisatroUtil.getTaittsuuInstance(accountIdWIN, logger)
            taittsuu.methods.getWebHtml("https://taittsuu.com/home")
        }
        logger.dd { "loaded from API[${html.length.toCommaSeparatedString}]" }
        return html
    }

    override fun createObject(jsonText: String): TaiHomeHtmlResult {
        logger.dd { "loaded[${jsonText.length}]" }

        // A new parser is created on each call, so no parser state carries over between loads.
        return TaiHomeHtmlParser(logger).parse(jsonText)
    }
}
