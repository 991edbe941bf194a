package com.fennoria.periodic_job_api

interface ReplyTabUpdaterInterface {
    /**
     * Fetches the reply tabs of all accounts; null when the update failed.
     */
    fun startUpdateRepliesAsync(): ReplyUpdateResult?
}
