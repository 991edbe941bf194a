/*
 * Uploads a new profile banner, or removes it when the path is null, then fetches the current user
 * through the v1 API. The API calls run in the caller's coroutine context, while the progress
 * steps are switched to the main thread. The final step sits in finally, so it still runs if a
 * call throws.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import java.io.File
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.User

// バナー画像を変更(imageFilePathがnullの場合は削除)
suspend fun ProfileEditActivity.updateOrRemoveBanner(imageFilePath: String?, progressDialogSupport: ProgressDialogSupport): User {
    val twitter = Twitter4JUtil.getTwitterInstance(accountId = AccountId.DEFAULT)
    try {
        if (imageFilePath != null) {
            val file = File(imageFilePath)
            TPTwitterAPIGate(this@updateOrRemoveBanner.logger).call("v1.updateProfileBanner") { twitter.v1.updateProfileBanner(file) }
        } else {
            TPTwitterAPIGate(this@updateOrRemoveBanner.logger).call("v1.removeProfileBanner") { twitter.v1.removeProfileBanner() }
        }
        // Progress helpers touch UI, so they are moved to the main thread.
        withContext(Dispatchers.Main) {
            setBannerProgress50(progressDialogSupport)
        }
        // Pauses two seconds between the 50 and 80 steps before fetching the user.
        delay(2000)
        withContext(Dispatchers.Main) {
            setBannerProgress80(progressDialogSupport)
        }
        // The returned User comes from verifyCredentials, not from the banner call.
        return TPTwitterAPIGate(this@updateOrRemoveBanner.logger).call("v1.verifyCredentials") { twitter.v1.verifyCredentials() }
    } finally {
        withContext(Dispatchers.Main) {
            setBannerProgress100(progressDialogSupport)
        }
    }
}
