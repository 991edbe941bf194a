/*
 * Small private helpers for the timeline screen. They read and write a Boolean Compose state flag,
 * turn a tap or long press on a post body into a vertical fraction for a callback, and forward
 * media and video clicks to the screen listener. The A and B variants forward identically to the
 * same listener methods.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener
import jp.quasatro.util.MyLog
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

private fun isVisible(state: MutableState<Boolean>) = state.value

/**
 * Writing the value makes Compose recompose anything that read this state; the hide and show
 * helpers below only fix the argument.
 */
private fun setVisible(
    state: MutableState<Boolean>,
    newState: Boolean,
) {
    state.value = newState
}

private fun hideVisible(state: MutableState<Boolean>) = setVisible(state, false)

private fun showVisible(state: MutableState<Boolean>) = setVisible(state, true)

// Passes the tapped position as a fraction of the body height
private fun onBodyTap(onClickBody: (Float) -> Unit, offset: Offset, size: IntSize) {
    MyLog.dd("detectTapGestures(body): onClickBody($offset, $size)")
    // This is a Float division: a tap at y = 150 in a body 600 pixels high sends 0.25, and a zero
    // height gives Infinity or NaN.
    onClickBody(offset.y / size.height)
}

private fun onBodyLongPress(onLongClickBody: (Float) -> Unit, offset: Offset, size: IntSize) {
    MyLog.dd("detectTapGestures(body): onLongClick($offset, $size)")
    // Uses the same fraction as the tap handler but sends it to the long-press callback.
    onLongClickBody(offset.y / size.height)
}

/**
 * The index picks which media item of the post was hit and is passed on unchanged.
 */
private fun onMediaClickA(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost, index: Int) {
    listener.onClickMedia(post, index)
}

private fun onMediaLongClickA(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost, index: Int) {
    listener.onLongClickMedia(post, index)
}

private fun onVideoClickA(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost) {
    listener.onClickVideo(post)
}

private fun onVideoLongClickA(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost) {
    listener.onLongClickVideo(post)
}

private fun onMediaClickB(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost, index: Int) {
    listener.onClickMedia(post, index)
}

private fun onMediaLongClickB(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost, index: Int) {
    listener.onLongClickMedia(post, index)
}

private fun onVideoClickB(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost) {
    listener.onClickVideo(post)
}

private fun onVideoLongClickB(listener: BsTimelineFragmentScreenListener, post: FeedDefsFeedViewPost) {
    listener.onLongClickVideo(post)
}
