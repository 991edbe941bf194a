/*
 * Provides Misskey clients for stored accounts or for public server access, builds short note
 * headings, and maps visibility types to string and icon resources. Both visibility lookups scan
 * the same lazily built table. They fall back to the Public entries when a type is not listed.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.mst_core.MisskeyAccountProvider
import com.fennoria.shared_core.R
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.MisskeyFactory
import misskey4j.entity.Note
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

object Misskey4jUtil {
    /**
     * A null result from the provider becomes a MisskeyException wrapping an IllegalStateException
     * that names the account.
     */
    fun getMisskeyInstance(accountIdWIN: AccountIdWIN, logger: MyLogger): Misskey {
        return MisskeyAccountProvider(accountIdWIN.instanceName.rawValue, logger)
            .getMisskeyInstance(accountIdWIN) ?: throw MisskeyException(IllegalStateException("no account for $accountIdWIN"))
    }

    fun getMisskeyInstance(account: TPAccount, logger: MyLogger): Misskey {
        return MisskeyAccountProvider(account.instanceName.rawValue, logger)
            .getMisskeyInstance(account)
    }

    /**
     * This takes only a server name, with no stored account involved.
     */
    fun getMisskeyPublicInstance(serverName: String): Misskey {
        return MisskeyFactory.getInstance(serverName)
    }

    fun getHeadingText(note: Note?, length: Int = 10): String {
        // A null note or null text returns an empty string without computing readable content.
        if (note == null || note.text == null) return ""
        val text: String = note.getHumanReadableContent()
        // The ellipsis depends on the readable text's length. With length 10, a 15-character text
        // gets "..." appended; a text of exactly 10 gets none.
        return TkUtil.getHeadingText(text, length) + if (text.length > length) "..." else ""
    }

    data class VisibilityResources(val visibility: MkyVisibilityType, val textId: Int, val iconId: Icon)

    /**
     * The table is built on first access. Its four entries pair each visibility with a label
     * string and an icon.
     */
    val visibilityResources: Array<VisibilityResources> by lazy {
        arrayOf(
            VisibilityResources(MkyVisibilityType.Public, R.string.visibility_mky_public, EntypoIcon.GLOBE),
            VisibilityResources(MkyVisibilityType.Home, R.string.visibility_mky_home, EntypoIcon.HOME),
            VisibilityResources(MkyVisibilityType.Followers, R.string.visibility_mky_followers, EntypoIcon.LOCK),
            VisibilityResources(MkyVisibilityType.Specified, R.string.visibility_mky_specified, EntypoIcon.MAIL),
        )
    }

    fun getVisibilityIcon(visibility: MkyVisibilityType): Icon {
        // Visibilities not listed fall back to GLOBE, matching Public.
        return visibilityResources.firstOrNull { it.visibility == visibility }?.iconId ?: EntypoIcon.GLOBE
    }

    /**
     * Unlisted visibilities fall back to the Public label, in the same way the icon lookup falls
     * back to GLOBE.
     */
    fun getVisibilityStringRes(visibility: MkyVisibilityType): Int {
        return visibilityResources.firstOrNull { it.visibility == visibility }?.textId ?: R.string.visibility_mky_public
    }
}
