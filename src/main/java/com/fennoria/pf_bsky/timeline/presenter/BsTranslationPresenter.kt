package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Translates a Bluesky post's text (the post menu's "translate" item and the TRANSLATE tap
 * action); confirmation and launch go through TranslateUseCase with the fragment's launcher.
 */
class BsTranslationPresenter(private val f: BsTimelineFragment) {
    fun translateStatusWithConfirm(status: FeedDefsFeedViewPost) {
        val text = status.post.getToFeedPost()?.text ?: ""
        TranslateUseCase(f, f.googleTranslateLauncher).translateWithConfirm(text)
    }
}
