/*
 * Sends the edit screen's name, description, location and URL fields to the default account's v1
 * updateProfile call inside the network context and returns the updated User.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import twitter4j.User

internal suspend fun TwProfileEditActivity.saveProfileUser(): User =
    CoroutineUtil.withNetworkContext {
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
        val name = binding.nameEdit.text.toString() // 名前
        val description = binding.descriptionEdit.text.toString() // 説明
        val location = binding.locationEdit.text.toString() // 場所
        val url = binding.urlEdit.text.toString() // Webページ
        return@withNetworkContext TPTwitterAPIGate(logger).call("v1.updateProfile") {
            // Arguments follow the library's order (name, url, location, description), not the
            // order the fields are read above.
            twitter.v1.updateProfile(name, url, location, description)
        }
    }
