package com.fennoria.shared_api

import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount

/**
 * Asks whether to follow or unfollow a user and does it. The callbacks report the request:
 * onStart when it is sent, then onSuccess or onFailed.
 */
abstract class FollowUnfollowPresenterInterface {

    protected var onStart: (() -> Unit)? = null
        private set
    protected var onSuccess: (() -> Unit)? = null
        private set
    protected var onFailed: (() -> Unit)? = null
        private set

    fun setOnStart(onStart: () -> Unit) {
        this.onStart = onStart
    }

    fun setOnSuccess(onSuccess: () -> Unit) {
        this.onSuccess = onSuccess
    }

    fun setOnFailed(onFailed: () -> Unit) {
        this.onFailed = onFailed
    }

    /**
     * follow: true to follow, false to unfollow. Without skipChooseAccount the user first picks the
     * account to act with; account is the one to use otherwise.
     */
    abstract fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: String,
        skipChooseAccount: Boolean,
        account: TPAccount?
    )
}
