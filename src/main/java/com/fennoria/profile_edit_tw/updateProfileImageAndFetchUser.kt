/*
 * Uploads the image at tempImagePath as the account's profile icon in the network context. It
 * returns the User from that update call.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import java.io.File
import twitter4j.User

// アイコン画像のアップロード
suspend fun ProfileEditActivity.updateProfileImageAndFetchUser(tempImagePath: String): User {
    return CoroutineUtil.withNetworkContext {
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)

        // プロフィール画像を更新
        val file = File(tempImagePath)
        // No verifyCredentials follow-up is made here, unlike the banner helper.
        TPTwitterAPIGate(this@updateProfileImageAndFetchUser.logger).call("v1.updateProfileImage") { twitter.v1.updateProfileImage(file) }
    }
}
