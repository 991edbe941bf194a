/*
 * Chooses how to dump debug JSON for an emoji tapped in a status. When the status account yields
 * an instance name, or the emoji carries a domain, it shows a toast and dumps the whole status
 * through TootJsonDumpForDebugUseCase for the tab's account. Otherwise it dumps the emoji's own
 * JSON through SharedEmojiUtil, looked up by shortcode on the tab account's instance.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.SharedEmojiUtil
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_fediverse.mst_timeline.usecase.TootJsonDumpForDebugUseCase
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status

/**
 * The fragment supplies the context, and its view model supplies the logger, the tab account id
 * and the instance name.
 */
class DumpJsonOfEmojiForDebugPresenter(private val f: PagerFragmentImpl) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger

    fun dump(emoji: TPEmoji, status: Status) {
        val context = f.requireContext()
        // The account check runs first, so a post from such an account dumps the status JSON even
        // when the emoji has no domain; a null account skips this branch.
        if (status.account?.getInstanceName() != null) {
            logger.dd { "リモートユーザー: $emoji" }
            Toast.makeText(context, "リモートユーザーなのでstatusのJSONを表示します", Toast.LENGTH_SHORT).show()
            val usecase = TootJsonDumpForDebugUseCase(f, pagerFragmentViewModel.tabAccountIdWIN)
            usecase.dump(status.id, false)
            return
        }
        // This branch repeats the account branch's dump call with the same false flag; only the
        // log and toast text differ.
        if (emoji.domain != null) {
            logger.dd { "リモート絵文字: $emoji" }
            Toast.makeText(context, "リモート絵文字なのでstatusのJSONを表示します", Toast.LENGTH_SHORT).show()
            val usecase = TootJsonDumpForDebugUseCase(f, pagerFragmentViewModel.tabAccountIdWIN)
            usecase.dump(status.id, false)
            return
        }
        // Reached only when both checks fail; the shortcode is treated as a Mastodon emoji of the
        // tab account's own instance.
        SharedEmojiUtil.dumpEmojiJson(
            context,
            emoji.shortcode,
            ServiceType.Mastodon,
            pagerFragmentViewModel.tabAccountInstanceName,
            logger)
    }
}
