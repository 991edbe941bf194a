/*
 * Uploads or removes the default account's profile banner, depending on whether a file path is
 * given, then returns the account's User as re-read by verifyCredentials. The API calls run on the
 * caller's dispatcher, while progress-dialog calls switch to the main thread.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.User
import java.io.File

internal suspend fun TwProfileEditActivity.saveOrRemoveBannerImageUser(
    imageFilePath: String?,
    progressDialogSupport: ProgressDialogSupport
): User {
    val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
    try {
        // A null path means remove; any other path is read as the new banner file.
        if (imageFilePath != null) {
            // 保存処理
            val imageFile = File(imageFilePath)
            TPTwitterAPIGate(logger).call("v1.updateProfileBanner") {
                twitter.v1.updateProfileBanner(imageFile)
            }
        } else {
            // 消去処理
            TPTwitterAPIGate(logger).call("v1.removeProfileBanner") {
                twitter.v1.removeProfileBanner()
            }
        }

        withContext(Dispatchers.Main) {
            showProgress(progressDialogSupport)
        }
        // Progress stays visible for two seconds before the account is re-read.
        delay(2000)
        withContext(Dispatchers.Main) {
            hideProgress(progressDialogSupport)
        }

        return TPTwitterAPIGate(logger).call("v1.verifyCredentials") { twitter.v1.verifyCredentials() }
    } finally {
        withContext(Dispatchers.Main) {
            dismissProgress(progressDialogSupport)
        }
    }
}
