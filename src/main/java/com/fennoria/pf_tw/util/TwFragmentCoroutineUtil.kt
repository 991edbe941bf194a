package com.fennoria.pf_tw.util

import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.presenter.OAuth2Presenter

import jp.quasatro.util.MyLog
import kotlin.coroutines.cancellation.CancellationException

object TwFragmentCoroutineUtil {
    suspend fun runWithOAuth2TokenCheck(
        fragment: TwTimelineFragment,
        block: suspend () -> Unit,
    ) {
        // When no OAuth2 token exists, the snackbar is shown and block is never run.
        val needToShowOAuth2RequestSnackBar = OAuth2Presenter(fragment).showOAuth2RequestSnackBarIfNoToken()
        if (needToShowOAuth2RequestSnackBar) {
            return
        }

        // Any other Throwable from block is logged and turned into a reauth dialog or error toast, never
        // rethrown; cancellation is passed on.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            MyLog.ee("catch")
            MyLog.ee(e)
            OAuth2Presenter(fragment).showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(e)
        }
    }
}
