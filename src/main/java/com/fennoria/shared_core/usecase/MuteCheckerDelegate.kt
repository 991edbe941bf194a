/*
 * Decides muting by checking a screen name against the shared MuteConfig user set, or checking
 * upper-cased text against its mute words.
 */
package com.fennoria.shared_core.usecase

import com.fennoria.domain.MuteConfig
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import java.util.Locale
import jp.quasatro.util.MyLogger

class MuteCheckerDelegate(private val logger: MyLogger) {
    // ミュートユーザ判定
    fun isMuteUser(screenName: ScreenName): Boolean {
        // Entries in the user set carry a leading "@", so the name is prefixed before the lookup.
        return MuteConfig.usersSet.contains("@$screenName")
    }

    /**
     * The caller must pass text that is already upper-cased, because only the mute words are
     * upper-cased here, using Locale.US.
     */
    fun isMuteWordOfUpperCase(upperText: String): Boolean {
        return MuteConfig.words.any {
            val upperWord = it.uppercase(Locale.US)
            upperText.contains(upperWord) ||
                    if (upperWord.startsWith("#")) {
                        // A hashtag word also matches its full-width form, so "#foo" matches
                        // "＃FOO".
                        upperText.contains("＃${upperWord.substring(1)}")
                    } else {
                        false
                    }
        }
    }

    fun isMuteUser(screenName: ScreenNameWIN): Boolean {
        // Uses the name's toAcct form, with the same "@" prefix.
        return MuteConfig.usersSet.contains("@${screenName.toAcct}")
    }
}
