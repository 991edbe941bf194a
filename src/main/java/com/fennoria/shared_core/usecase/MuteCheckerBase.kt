/*
 * Checks users and words against the global MuteConfig. Users match by an "@"-prefixed name in
 * usersSet, and words match as substrings of text the caller has already upper-cased.
 */
package com.fennoria.shared_core.usecase

import com.fennoria.domain.MuteConfig
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN

import java.util.Locale

abstract class MuteCheckerBase {
    fun isMuteUser(screenName: ScreenName): Boolean {
        return MuteConfig.usersSet.contains("@$screenName")
    }

    fun isMuteWordOfUpperCase(upperText: String): Boolean {
        for (muteWordOrig in MuteConfig.words) {
            // The word is upper-cased with Locale.US, so matching ignores case only if upperText
            // was upper-cased the same way; e.g. word "mute" matches "SOME MUTE TEXT".
            val muteWordUpper = muteWordOrig.uppercase(Locale.US)
            // ex. muteWordUpper:"MUTE_WORD"
            if (upperText.contains(muteWordUpper)) {
                return true
            }
            // ハッシュタグの場合は、全角ハッシュも考慮する
            if (muteWordUpper.startsWith("#")) {
                // Drops the leading "#", e.g. "#TAG" becomes "TAG", so a full-width "＃TAG" in the
                // text also matches.
                val tagName = muteWordUpper.substring(1, muteWordUpper.length)
                // ex. muteWordUpper:"#TAG" --> "＃TAG"
                if (upperText.contains("＃$tagName")) {
                    // ex. "＃MUTE_WORD" : 全角ハッシュを含む
                    return true
                }
            }
        }
        return false
    }

    /**
     * Same lookup, but keyed on the account form from toAcct.
     */
    fun isMuteUser(screenName: ScreenNameWIN): Boolean {
        return MuteConfig.usersSet.contains("@${screenName.toAcct}")
    }
}
