/*
 * Builds the tap menu for a Bluesky notification, with a custom header view showing the author's
 * handle and avatar. The rows below it are, in order: "search around posts" for reposts whose post
 * is cached, user items from BsClickMenuDelegate, a color label item, and a debug item in debug
 * mode. The custom view is inflated first, filled by prepareTitleArea, and attached with setView
 * just before create(). SplitTimeLogger marks the time at each stage of the build.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation

import com.fennoria.core.R
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.getReasonType
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.shared_core.util.SSUtil

import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.TkConfig

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class ShowBsNotificationClickMenuPresenter(private val fragment: BsTimelineFragment) {
    private val logger = fragment.logger

    private fun addSearchAroundPostsMenu(
        builder: IconAlertDialogBuilder,
        notification: NotificationListNotificationsNotification
    ) {
        // Only a repost record has a subject cid; for any other record, cid stays null and no item
        // is added.
        val cid = notification.record.asFeedRepost?.subject?.cid
        val postView = if (cid != null) {
            // The item appears only when the reposted post is already in the cid-keyed cache.
            BlueskyDBCache.sBsCidToPostCache.get(cid)
        } else null
        if (postView != null) {
            val replaced = SSUtil.replaceToBlueskyStyle(fragment.requireContext(), fragment.getString(PublicResourceIds.string.menu_search_around_tweets))
            builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), replaced) {
                // cid!! cannot fail here, because postView is non-null only when cid was non-null.
                // The search is given the notifying user, the cid, the post's creation date and
                // its author's did.
                SearchAroundPostsPresenter(fragment).startSearch(notification.author.toUserBasic, cid!!, postView.getCreatedAtAsDate(), postView.author!!.did)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(author: ActorDefsProfileViewBasic?, customView: View) {
        // With no author, the header keeps its inflated defaults and only a warning is logged.
        if (author == null) {
            logger.ww("author is null")
            return
        }

        // Tapping the title only closes the dialog, just as tapping the avatar does.
        customView.findViewById<TextView>(R.id.title)!!.also { title ->
            val text = SpannableStringBuilder().apply {
                append("@" + author.getHandleWithoutDefaultDomain())
            }
            title.text = text

            title.setOnClickListener {
                fragment.safeCloseCurrentDialog()
            }
        }

        // avatar
        customView.findViewById<ImageView>(R.id.userIcon)!!.also { userIcon ->
            userIcon.setOnClickListener {
                fragment.safeCloseCurrentDialog()
            }
            userIcon.isFocusable = false
            val url = author.avatar
            Coil.imageLoader(userIcon.context).let { loader ->
                val builder = ImageRequest.Builder(userIcon.context).data(url).target(userIcon)
                    .also {
                        // 48 is converted to pixels for the device, so the request asks for a
                        // square of that pixel size.
                        val sizePx = IconSize(48).toPixel(fragment.requireContext())
                        it.size(sizePx, sizePx)
                    }
                    .scale(Scale.FIT)
                // The circle crop is added only while the rounded-thumbnail setting is on.
                if (TPConfig.useRoundedThumbnail.value) {
                    builder.transformations(CircleCropTransformation())
                }
                // enqueue loads in the background, so the dialog can appear before the avatar
                // arrives.
                loader.enqueue(builder.build())
            }
        }
    }

    fun showClickMenu(notification: NotificationListNotificationsNotification) {
        logger.dd { "[" + notification.cid + "]" }

        val activity = fragment.activity ?: return
        val splitTimeLogger = SplitTimeLogger()
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        splitTimeLogger.add("before inflate")
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent, because the dialog takes it later through setView.
        val customView = layoutInflater.inflate(R.layout.dialog_timeline_click_menu, null)
        splitTimeLogger.add("inflated")

        // ヘッダ部分
        val author = notification.author.toUserBasic
        prepareTitleArea(author, customView)

        // 固有メニュー
        if (notification.getReasonType() == BsNotificationReasonType.Repost) {
            // Repost is the only reason type that gets its own extra item.
            addSearchAroundPostsMenu(builder, notification)
        }

        // ユーザごと
        splitTimeLogger.add("before addUserItems")
        // A new delegate is built for each menu, with the fragment's viewModel.
        val delegate = BsClickMenuDelegate(fragment, fragment.viewModel)
        delegate.addUserMenu(builder, author)
        splitTimeLogger.add("after addUserItems")

        // ユーザ色付け
        builder.addColorLabelItem(
            activity,
            fragment.mainUseCaseProvider,
            fragment.pagerFragmentViewModel.tabAccountInstanceName,
            author.toUserWrap
        )

        // Debug
        if (TkConfig.debugMode) {
            // This item is added only when TkConfig.debugMode is on; it opens a separate debug
            // menu for the same notification.
            builder.addMenuByAction(MenuActionType.Debug) {
                val debugMenuPresenter = ShowBsNotificationDebugMenuPresenter(fragment)
                debugMenuPresenter.showDebugMenu(notification)
            }
        }

        builder.setView(customView)
        splitTimeLogger.add("after setAdapter")
        // The shortcut button row is hidden in this menu; the !! requires the inflated layout to
        // contain that id.
        customView.findViewById<View>(R.id.bottom_shortcut_buttons_wrapper)!!.visibility = View.GONE
        builder.create().show()
        splitTimeLogger.add("after show")
    }
}
