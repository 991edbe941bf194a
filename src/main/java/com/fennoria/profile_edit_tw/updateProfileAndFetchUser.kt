/*
 * Reads name, description, location and URL from the binding and sends them in one v1
 * updateProfile call in the network context. It returns the User from that call.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import twitter4j.User

// 名前/自己紹介/場所/Webサイトのアップロード
suspend fun ProfileEditActivity.updateProfileAndFetchUser(): User {
    return CoroutineUtil.withNetworkContext {
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)

        // 名前/自己紹介/場所/Webサイトのアップロード
        val name = binding.nameEdit.text.toString()
        val description = binding.descriptionEdit.text.toString()
        val location = binding.locationEdit.text.toString()
        val url = binding.urlEdit.text.toString()

        // Argument order is name, url, location, description. Empty fields are passed as empty
        // strings.
        TPTwitterAPIGate(this@updateProfileAndFetchUser.logger).call("v1.updateProfile") {
            twitter.v1.updateProfile(name, url, location, description)
        }
    }
}
