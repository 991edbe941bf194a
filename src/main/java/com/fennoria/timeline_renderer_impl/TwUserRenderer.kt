/*
 * Fills one timeline row's view holder with a Twitter user instead of a tweet, using the parent
 * renderer's helpers and the activity, fragment, config, theme and delegate it copied at
 * construction. render walks the row top to bottom. It hides the tweet-only areas and fills the
 * thumbnail, name, date, body, show-more button, count line and photo area. The body and photo
 * areas both follow isProfileMode: in profile mode they show the profile description and no
 * photos, otherwise the user's latest status. Every area touched gets an explicit visibility on
 * each call, so nothing depends on what the holder showed before.
 */
package com.fennoria.timeline_renderer_impl

import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.material3.MaterialTheme
import android.view.View


import android.app.Activity

import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_tw.util.TwProfileUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.pf_api.PagerFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_impl.compose.TwSimpleRetweetFollowQuoteCountLine


import twitter4j.User

/**
 * Each field reads the parent's value once, when this object is created, so later reassignment of
 * those parent properties is not seen here.
 */
internal class TwUserRenderer(private val parentRenderer: TimelineRenderer) {
    private val mActivity: Activity = parentRenderer.mActivity
    private val mFragment: PagerFragment? = parentRenderer.mFragment
    private val config: TimelineAdapterConfig = parentRenderer.config
    private val theme: Theme = parentRenderer.theme
    private val rendererDelegate: RendererDelegate = parentRenderer.rendererDelegate

    /**
     * Without a fragment this is false. A retweeter-list pane is always profile mode, and other
     * user-list panes are only when the config flag is on. It is evaluated twice per render, once
     * for the body and once for photos.
     */
    private fun isProfileMode(): Boolean {
        val fragment = mFragment ?: return false
        val paneType = fragment.paneType
        return when (paneType) {
            PaneType.TW_RT_USERS -> true
            else -> paneType.isUserListType && TPConfig.showProfileOnUserListTimeline.value
        }
    }

    fun render(user: User, holder: TimelineAdapterViewHolder) {
        // The color label is keyed by the numeric user id as a string, e.g. 12345 becomes "12345".
        rendererDelegate.renderLeftColorLabelIndicator(InstanceName.twitter, user.id.toString(), holder.binding.leftColorLabelIndicator)

        // Thumb
        parentRenderer.__prepareThumbArea(user, holder)
        // inReplyToArea
        holder.binding.replyUserThumbIcon.visibility = View.GONE
        // pinnedTweet
        holder.binding.pinnedTweetLineText.visibility = View.GONE
        // Name
        parentRenderer.___prepareNameLineTextForTwitter(holder, user, showAcct = true, showConnector = false)
        // Date
        val status = user.status
        // The date comes from the user's latest status. With no status the text is empty but the
        // view stays visible, which keeps the row layout stable.
        holder.binding.dateText.apply {
            visibility = View.VISIBLE
            textSize = FontSize.listDateSize
            setTextColor(theme.dateTextColor.value)
            text = status?.let {
                TPDateTimeUtil.formatDateTextOrElapsedTime(
                    mActivity,
                    status.createdAt
                )
            } ?: ""
        }
        val clickableTextViewForBodyText = holder.binding.bodyText
        clickableTextViewForBodyText.apply {
            textSize = FontSize.listTitleSize
            // Profile mode shows the description even when a status exists.
            if (isProfileMode()) {
                // 自己紹介を表示する
                visibility = View.VISIBLE
                setTextColor(theme.bodyTextColor.value)
                text = TwProfileUtil.makeDescriptionWithExpandedUrlsAndMentions(user)
            } else {
                // 本文
                status?.let {
                    visibility = View.VISIBLE
                    // Hashtag-to-emoji image replacement is turned on only when the status has
                    // hashtag entities.
                    parentRenderer.statusFormatter.setTextWithSpans(
                        clickableTextViewForBodyText,
                        status.text,
                        status,
                        config.mImageGetter,
                        replaceHashtagEmojiToEmojiImageSpan = status.hashtagEntities.isNotEmpty(),
                        logger = null
                    )
                    setTextColor(theme.bodyTextColor.value)
                } ?: run { visibility = View.GONE }
            }
        }
        // Body read more
        rendererDelegate.prepareShowMoreButtonOfBodyText(
            maxBodyLines = parentRenderer.config.initialMaxLinesOfBodyText,
            bodyText = clickableTextViewForBodyText,
            showMoreButton = holder.binding.showMoreBodyButton,
            fragment = mFragment,
            rowId = user.id.toString(),
            removeTruncatedFlag = false,
            position = holder.currentPosition
        )
        // Users have no polls, so both vote views are hidden.
        holder.binding.voteAreaBorder.visibility = View.GONE
        holder.binding.voteText.visibility = View.GONE
        // Outline Text Image
        holder.showLinkImageTextArea(false)
        // topRTAreaComposeView
        holder.binding.topRTAreaComposeView.visibility = View.GONE
        // bottomRTAreaComposeView
        holder.binding.bottomRTAreaComposeView.apply {
            visibility = View.VISIBLE
            // The composition survives detach and is disposed only when the view tree's lifecycle
            // owner is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                MaterialTheme(Theme.currentTheme.myComposeTheme) {
                    // Only the user varies between calls. The other three arguments are constants.
                    TwSimpleRetweetFollowQuoteCountLine(0, 0, user, true)
                }
            }
            // Asks the hosted child view to re-measure after new content is set. It does nothing
            // if no child exists yet.
            getChildAt(0)?.requestLayout()
        }
        // 'Favorites / source' line
        holder.binding.favoriteSourceLineText.visibility = View.GONE
        // 'Spoiler' line
        holder.binding.spoilerFlexbox.visibility = View.GONE
        // photoArea
        if (isProfileMode()) {
            // Photo handling mirrors the body choice: none in profile mode, otherwise the status's
            // photos, hidden when there is no status.
            holder.hidePhotoArea()
        } else {
            status?.let {
                parentRenderer.__preparePhotoAreaForTwitter(status.id, status, holder, user.screenName)
            } ?: let {
                holder.hidePhotoArea()
            }
        }
    }
}
