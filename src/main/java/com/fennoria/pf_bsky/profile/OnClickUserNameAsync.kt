/*
 * Turns a tapped user name into a DID and asks the profile screen to open that user. The name
 * loses a leading "@" and is resolved on the IO dispatcher inside a progress dialog, through
 * Bsky4JUtil.executeWithAutoRetry. The DID is then emitted as a ShowUser effect. Any exception is
 * logged and its message shown as a snackbar or toast.
 */
package com.fennoria.pf_bsky.profile

import com.fennoria.core_bsky.Bsky4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.com.atproto.identity.IdentityResolveHandleRequest

suspend fun BsProfileFragmentViewModel.onClickUserNameAsync(screenName: String) {
    // Only one leading "@" is removed, so "@@alice" becomes "@alice".
    val actualScreenName = screenName.removePrefix("@")
    try {
        val did = pagerFragmentViewModel.progressDialog("Loading...") {
            withContext(Dispatchers.IO) {
                val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    val request = IdentityResolveHandleRequest()
                    // A name with no dot gets the default domain: "alice" becomes
                    // "alice.bsky.social", while "alice.example.com" is sent unchanged.
                    request.handle = if (!actualScreenName.contains(".")) {
                        actualScreenName + ".bsky.social"
                    } else {
                        actualScreenName
                    }
                    client.bluesky.identity().resolveHandle(request).data.did
                }
            }
        }
        // The effect carries the stripped name, not the suffixed handle that was resolved.
        _effect.emit(BsProfileFragmentViewModel.Effect.ShowUser(actualScreenName, did))
    } catch (e: Exception) {
        logger.ee(e)
        pagerFragmentViewModel.showSnackbarOrToast(e.message ?: "error")
    }
}
