/*
 * Shows one user's profile in a pane: banner, icon, name, description, counts, and buttons for
 * follow, retweets, reply, DM, search, lists, mute and block. The user and relationship fields
 * start null; onActivityCreated fills user from DBCache when a screen name is cached there, and
 * loadRelationshipFromCacheFile fills relationship from a JSON cache file. doRender reads both
 * fields and rebuilds every view, so it must run again after either changes. A profile counts as
 * another person's when the pane's SCREEN_NAME parameter is non-null and differs from
 * tabAccountScreenName. That test hides or shows follow, DM, mute and block, and it controls
 * whether the profile can be edited.
 */
package com.fennoria.timeline_fragment_impl.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.fennoria.core.C
import com.fennoria.core.ProfileEditActivityAlias
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.DBCache
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize.Companion.DEFAULT_DIP
import com.fennoria.domain.MenuAction
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.TPColor.Companion.COLOR_ORANGE
import com.fennoria.domain.ThemeColor
import com.fennoria.domain.FennoRiaType
import com.fennoria.icon_api.IconUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.ProfileUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.ProfileFragmentInterface
import com.fennoria.timeline_fragment_impl.MyFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.presenter.CreateNewTweetPresenter
import com.fennoria.timeline_fragment_impl.profile.usecase.FollowOrUnfollowTaskForProfileFragment
import com.fennoria.timeline_fragment_impl.profile.usecase.ProfileBackgroundImageLoadTask
import com.fennoria.timeline_fragment_impl.profile.usecase.ProfileCacheFileLoadTask
import com.fennoria.timeline_fragment_impl.profile.usecase.ProfileLoadTask
import com.fennoria.timeline_fragment_impl.profile.usecase.ProfileRelationCacheFileLoadTask
import com.fennoria.timeline_fragment_impl.profile.usecase.RetweetTurnOnOffTask
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.usecase.ListUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.MuteUserUseCase

import e.a as Coil
import e.r.e_2 as ImageRequestBuilder
import e.u.a as RoundedCornersTransformation

import f.c.a.a.c.a as ActionIcon
import f.c.a.a.c.b as BrandIcon
import f.c.a.a.c.c_2 as NavigationIcon

import java.text.DecimalFormat

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import twitter4j.Relationship
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * The toolbar callbacks below that return false report the button as not handled by this pane.
 * Only the update and new-tweet buttons do any work here.
 */
class ProfileFragment : MyFragmentImpl(), ProfileFragmentInterface, BottomToolbarListener {
    /**
     * Null until a profile has been loaded. While it is null, doRender hides every user-dependent
     * view, and the taps that read it do nothing.
     */
    override var user: User? = null
    /**
     * Stays null until a relationship cache file parses. While it is null, the follow, retweet and
     * DM buttons and the mutual icon are hidden, and both confirm dialogs return without showing
     * anything.
     */
    var relationship: Relationship? = null

    /**
     * The pattern groups digits in threes using the default locale's grouping symbol. For example,
     * 12345 becomes "12,345". A new formatter is built on each call, and the Int is widened to
     * Long before formatting.
     */
    private fun getCountText(count: Int): CharSequence {
        val formatter = DecimalFormat("#,###")
        return formatter.format(count.toLong())
    }

    /**
     * doRender calls this only with a non-null banner URL. The task receives the fragment, the URL
     * and the root view, and it is started in parallel without being registered as the current
     * job.
     */
    private fun setupBackgroundImage(view: View, bannerUrl: String) {
        ProfileBackgroundImageLoadTask(this, bannerUrl, view).parallelExecute()
    }

    /**
     * The dialog's wording follows the current follow state. If the source already follows the
     * target, it asks to unfollow; otherwise it asks to follow. OK starts
     * FollowOrUnfollowTaskForProfileFragment, which receives only this fragment.
     */
    private fun showFollowOrUnfollowConfirmDialog() {

        // run is inline, so the return below leaves the whole method rather than only the block.
        // Past the relationship check, user!! requires that user be loaded whenever relationship
        // is set.
        run {
            if (relationship == null) return
            val builder = MyAlertDialog.Builder(activity)
            val message: String = if (relationship!!.isSourceFollowingTarget()) {
                // フォロー解除する
                builder.setTitle(R.string.unfollow_confirm_title)
                // The placeholder is filled with "name(@screenName)" built from the loaded user,
                // for example "Name(@name)".
                getString(R.string.unfollow_confirm_message,
                        user!!.name + "(@" + user!!.screenName + ")")
            } else {
                builder.setTitle(R.string.follow_confirm_title)
                getString(R.string.follow_confirm_message,
                        user!!.name + "(@" + user!!.screenName + ")")
            }
            builder.setMessage(message)
            builder.setPositiveButton(R.string.common_ok) { dialog, which ->
                FollowOrUnfollowTaskForProfileFragment(this@ProfileFragment)
                        .parallelExecute()
            }
            builder.setNegativeButton(R.string.common_cancel, null)
            builder.create().show()
        }
    }

    /**
     * This mirrors the follow dialog but branches on isSourceWantRetweets. If retweets are
     * currently shown, it offers to turn them off; otherwise it offers to turn them on. OK starts
     * RetweetTurnOnOffTask with this fragment.
     */
    private fun showHideRetweetConfirmDialog() {
        run {
            if (relationship == null) return
            val builder = MyAlertDialog.Builder(activity)
            // The return inside this inline run leaves the method when relationship is null, so no
            // dialog appears.
            val message: String = if (relationship!!.isSourceWantRetweets()) {
                builder.setTitle(R.string.turn_off_retweet_confirm_title)
                getString(R.string.turn_off_retweet_confirm_message,
                        user!!.name + "(@" + user!!.screenName + ")")
            } else {
                builder.setTitle(R.string.turn_on_retweet_confirm_title)
                getString(R.string.turn_on_retweet_confirm_message,
                        user!!.name + "(@" + user!!.screenName + ")")
            }
            builder.setMessage(message)
            builder.setPositiveButton(R.string.common_ok) { dialog, which ->
                RetweetTurnOnOffTask(this@ProfileFragment)
                        .parallelExecute()
            }
            builder.setNegativeButton(R.string.common_cancel, null)
            builder.create().show()
        }
    }

    /**
     * Clears the stored job info first, then asks the activity to refresh its toolbars. When the
     * fragment has no fennoRiaActivity, the toolbar step is skipped.
     */
    override fun doCancelTask() {
        clearCurrentJobInfo()
        fennoRiaActivity?.myUpdateToolbars()
    }

    /**
     * Reloads the profile only when an account is logged in. If getProfileCacheFilename returns
     * null, the return inside the inline run exits with no task. The started task is registered
     * through setCurrentTask, and onClickToolbarUpdateButton checks isCurrentJobRunning to choose
     * between cancel and reload.
     */
    fun doReload() {
        MyLog.d("ProfileFragment.doReload")

        run {
            // 設定済みチェック
            if (getAccountProvider().isAlreadyLogin()) {
                // ユーザプロフィールを読み直す
                val filename = getProfileCacheFilename(mPaneInfo) ?: return
                val task = ProfileLoadTask(this@ProfileFragment, filename)
                task.parallelExecute()
                setCurrentTask(task)
            }
        }
    }

    /**
     * Rebuilds the whole screen from the user and relationship fields. It exits early when there
     * is no view yet or no activity. The local user copy enables smart casts, and every listener
     * set here captures that copy, so taps use the user as it was at this render.
     */
    @SuppressLint("SetTextI18n")
    fun doRender() {
        MyLog.d("ProfileFragment.doRender")

        val rootView = view ?: return
        val activity = activity ?: return
        val user = user // null if not loaded

        //
        // Background Image
        //
        val backgroundImageView = rootView.findViewById<ImageView>(R.id.background_image_view)
        // When there is no user or no banner URL, the banner view is GONE; otherwise the
        // background task loads it.
        val bannerUrl = if (user != null) { TPConfig.getProfileBannerURL(user) } else { null }
        if (bannerUrl != null) {
            setupBackgroundImage(rootView, bannerUrl)
        } else {
            backgroundImageView.visibility = View.GONE
        }

        //
        // User Icon
        //
        val userIconImageView = rootView.findViewById<ImageView>(R.id.usericon_image_view)
        // INVISIBLE keeps the icon's layout space while no user is loaded, so the surrounding
        // views do not shift once it appears.
        if (user == null) {
            userIconImageView.visibility = View.INVISIBLE
        } else {
            val imageUrl = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
            MyLog.d("prepareImageView, load, [$imageUrl]")

            userIconImageView.visibility = View.VISIBLE
            // The request targets the icon view with the original-quality URL. The
            // rounded-thumbnail setting decides whether a RoundedCornersTransformation is added
            // before the request is passed to imageLoader.
            val imageLoader = Coil.b()
            val request = ImageRequestBuilder(userIconImageView.context, imageLoader.a()).apply {
                b(imageUrl)
                a(userIconImageView)
                if (TPConfig.getUseRoundedThumbnail().value) {
                    a(RoundedCornersTransformation())
                }
            }.p()
            imageLoader.a(request)
        }

        // A light theme gets black text and a dark theme gets white text. Each profile text view
        // below gets the matching shadow with radius 2 and offset 2,2.
        val isLightTheme = ThemeColor.isLightTheme(ThemeColor.getTheme())
        val textColor = if (isLightTheme) {
            Color.BLACK
        } else {
            Color.WHITE
        }
        val shadowColor = if (isLightTheme) {
            // These hex literals are Long because they exceed Int.MAX_VALUE, so toInt is needed to
            // pass them as colour Ints.
            0xfffcfcfc.toInt()
        } else {
            0xff0a0c0d.toInt()
        }

        //
        // Follow network relations
        //
        val followedText = rootView.findViewById<TextView>(R.id.followed_text)
        val followButton = rootView.findViewById<Button>(R.id.follow_button)
        val retweetButton = rootView.findViewById<Button>(R.id.show_hide_retweet_button)
        // The same other-person test (non-null and not the tab account) is repeated below for
        // edit, reply, DM, mute and block. The conditions must stay in sync.
        val screenName = mPaneInfo.getParam("SCREEN_NAME") // 本人以外は非null
        // On one's own profile, or when the parameter is absent, the followed label and both
        // relationship buttons are hidden.
        if (screenName != null && screenName != tabAccountScreenName) {
            // タブごとのアカウントでない場合
            if (relationship != null) {
                // "Followed" is shown only when the target follows the source.
                followedText.visibility =
                        if (relationship!!.isSourceFollowedByTarget()) View.VISIBLE else View.GONE
                FontUtil.setAppTypeface(followedText)
                followedText.setTextColor(textColor)
                followedText.setShadowLayer(2.0f, 2.0f, 2.0f, shadowColor)
                followButton.visibility = View.VISIBLE
                followButton.setCompoundDrawablesWithIntrinsicBounds(
                    IconUtil.createIconicFontDrawable(
                        activity,
                        BrandIcon.TWITTER,
                        DEFAULT_DIP,
                        FuncColor.twitterAction
                    ), null, null, null
                )
                // The label shows the current state: "following" when the source follows the
                // target, otherwise "follow". The tap always goes through the confirm dialog.
                followButton.setText(if (relationship!!.isSourceFollowingTarget()) R.string.following else R.string.follow)
                followButton.setOnClickListener {
                    // フォローボタンのタップ
                    showFollowOrUnfollowConfirmDialog()
                }
                // The retweet toggle applies only to followed accounts. Its label is "hide" while
                // retweets are wanted and "show" otherwise.
                if (relationship!!.isSourceFollowingTarget()) {
                    // RT設定ボタン
                    retweetButton.visibility = View.VISIBLE
                    retweetButton.setCompoundDrawablesWithIntrinsicBounds(
                        IconUtil.createIconicFontDrawable(
                            activity,
                            ActionIcon.RETWEET,
                            DEFAULT_DIP, FuncColor.twitterAction
                        ), null, null, null
                    )
                    retweetButton.setText(if (relationship!!.isSourceWantRetweets()) R.string.hide_retweet else R.string.show_retweet)
                    retweetButton.setOnClickListener {
                        // RT設定ボタンのタップ
                        showHideRetweetConfirmDialog()
                    }
                } else {
                    retweetButton.visibility = View.GONE
                }
            } else {
                followedText.visibility = View.GONE
                followButton.visibility = View.GONE
                retweetButton.visibility = View.GONE
            }
        } else {
            followedText.visibility = View.GONE
            followButton.visibility = View.GONE
            retweetButton.visibility = View.GONE
        }

        //
        // Profile
        //
        val nameText = rootView.findViewById<TextView>(R.id.name_text)
        // Each profile text field follows the same rule: GONE when no user is loaded; otherwise
        // filled and given the app typeface, theme colour and shadow.
        nameText.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            nameText.text = user.name
            FontUtil.setAppTypeface(nameText)
            nameText.setTextColor(textColor)
            nameText.setShadowLayer(2.0f, 2.0f, 2.0f, shadowColor)
        }
        val mutualIcon = rootView.findViewById<ImageView>(R.id.mutual_icon)
        // Picks the mutual icon from the two follow flags. Both flags set gives REFRESH;
        // followed-by only gives REPLY; following only gives FORWARD. Neither flag, or a null
        // relationship, hides the icon.
        val drawable: Drawable? = if (relationship != null) {
            if (relationship!!.isSourceFollowedByTarget()) {
                // フォローされている
                IconUtil.createIconicFontDrawable(
                    activity,
                    if (relationship!!.isSourceFollowingTarget()) NavigationIcon.REFRESH else ActionIcon.REPLY,
                    DEFAULT_DIP,
                    COLOR_ORANGE
                )
            } else if (relationship!!.isSourceFollowingTarget()) {
                // フォローしている
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.FORWARD,
                    DEFAULT_DIP,
                    COLOR_ORANGE
                )
            } else {
                null
            }
        } else {
            null
        }
        if (drawable != null) {
            mutualIcon.visibility = View.VISIBLE
            mutualIcon.setImageDrawable(drawable)
        } else {
            mutualIcon.visibility = View.GONE
        }
        val protectedIcon = rootView.findViewById<ImageView>(R.id.protected_icon)
        // The safe call with == true treats a missing user as not protected.
        if (user?.isProtected == true) {
            protectedIcon.visibility = View.VISIBLE
            protectedIcon.setImageDrawable(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.LOCK,
                    DEFAULT_DIP,
                    ThemeColor.getDateTextColor()
                )
            )
        } else {
            protectedIcon.visibility = View.GONE
        }
        val verifiedIcon = rootView.findViewById<ImageView>(R.id.verified_icon)
        // A missing user is treated as not verified, so the icon is hidden.
        if (user?.isVerified == true) {
            verifiedIcon.visibility = View.VISIBLE
        } else {
            verifiedIcon.visibility = View.GONE
        }
        val screenNameText = rootView.findViewById<TextView>(R.id.screen_name_text)
        screenNameText.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            screenNameText.text = "@" + user.screenName
            FontUtil.setAppTypeface(screenNameText)
            screenNameText.setTextColor(textColor)
            screenNameText.setShadowLayer(2.0f, 2.0f, 2.0f, shadowColor)
        }
        val descriptionText = rootView.findViewById<TextView>(R.id.description_text)
        descriptionText.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            // The displayed text comes from ProfileUtil with expanded URLs and mentions. A long
            // press copies user.description rather than the text shown, and it returns true to
            // consume the press.
            ProfileUtil.setDescriptionWithExpandedUrlsAndMentions(descriptionText, user)
            // The custom movement method makes link taps inside a FennoRiaInterface context open
            // in the external browser.
            descriptionText.movementMethod = MyLinkMovementMethod.getInstance()
            FontUtil.setAppTypeface(descriptionText)
            descriptionText.setTextColor(textColor)
            descriptionText.setShadowLayer(2.0f, 2.0f, 2.0f, shadowColor)
            descriptionText.setOnLongClickListener {
                TkUtil.setTextToClipboard(activity, user.description)
                Toast.makeText(
                        activity,
                        R.string.browser_url_confirm_copied,
                        Toast.LENGTH_SHORT
                ).show()
                true
            }
        }
        val locationText = rootView.findViewById<TextView>(R.id.location_text)
        locationText.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            locationText.text = user.location
            FontUtil.setAppTypeface(locationText)
            locationText.setTextColor(textColor)
            locationText.setShadowLayer(2.0f, 2.0f, 2.0f, shadowColor)
        }
        val urlText = rootView.findViewById<TextView>(R.id.url_text)
        urlText.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            val urlEntity = user.urlEntity
            // The text shown is the URL entity's expanded form, and the same custom movement
            // method handles taps on it.
            urlText.text = urlEntity.expandedURL
            FontUtil.setAppTypeface(urlText)
            urlText.setTextColor(textColor)
            urlText.setShadowLayer(2.0f, 2.0f, 2.0f, shadowColor)
            urlText.movementMethod = MyLinkMovementMethod.getInstance()
        }

        //
        // ツイート数・フォロワー等
        //
        val profileCountTextColor = resources.getColorStateList(R.color.profile_button_text)
        val tweetCount = rootView.findViewById<TextView>(R.id.tweet_count_text)
        tweetCount.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            tweetCount.text = getCountText(user.statusesCount)
            FontUtil.setAppTypeface(tweetCount)
        }
        tweetCount.setTextColor(profileCountTextColor)
        val tweetCountCaption = rootView.findViewById<TextView>(R.id.tweet_count_caption_text)
        tweetCountCaption.setTextColor(profileCountTextColor)
        FontUtil.setAppTypeface(tweetCountCaption)
        val tweetCountClickListener = View.OnClickListener {
            // fennoRiaActivity may be null, for example when detached; the safe calls make the tap
            // do nothing in that case.
            val activity1 = fennoRiaActivity
            activity1?.mainUseCaseProvider?.moveTabPresenter(activity1)?.moveToTweetPage()
        }
        (tweetCount.parent as View).setOnClickListener(tweetCountClickListener)
        tweetCount.setOnClickListener(tweetCountClickListener)
        tweetCountCaption.setOnClickListener(tweetCountClickListener)
        val followingCount = rootView.findViewById<TextView>(R.id.following_count_text)
        followingCount.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            followingCount.text = getCountText(user.friendsCount)
            FontUtil.setAppTypeface(followingCount)
        }
        followingCount.setTextColor(profileCountTextColor)
        val followingCountCaption = rootView.findViewById<TextView>(R.id.following_count_caption_text)
        followingCountCaption.setTextColor(profileCountTextColor)
        FontUtil.setAppTypeface(followingCountCaption)
        // Opens the FOLLOW timeline for this pane's account, with the user's screen name as
        // TARGET_DATA. It does nothing when the render ran without a user.
        val followingClickListener = View.OnClickListener {
            if (user == null) {
                return@OnClickListener
            }
            // フォロー中のタイムラインを表示
            val intent =
                getActivityProvider().createMainActivityIntent(
                    activity,
                    FennoRiaType.FOLLOW,
                    paneInfo.getAccountId()
                )
            intent.putExtra("TARGET_DATA", user.screenName)
            startActivity(intent)
        }
        // The container, number and caption all share one listener, so the whole cell is the tap
        // target.
        rootView.findViewById<View>(R.id.following_count_linear_layout)
                .setOnClickListener(followingClickListener)
        followingCount.setOnClickListener(followingClickListener)
        followingCountCaption.setOnClickListener(followingClickListener)
        val followersCount = rootView.findViewById<TextView>(R.id.follower_count_text)
        followersCount.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            followersCount.text = getCountText(user.followersCount)
            FontUtil.setAppTypeface(followersCount)
        }
        followersCount.setTextColor(profileCountTextColor)
        val followersCountCaption = rootView.findViewById<TextView>(R.id.follower_count_caption_text)
        followersCountCaption.setTextColor(profileCountTextColor)
        FontUtil.setAppTypeface(followersCountCaption)
        // Same pattern as following, but with the FOLLOWER timeline type.
        val followersClickListener = View.OnClickListener {
            if (user == null) {
                return@OnClickListener
            }
            // フォロワーのタイムラインを表示
            val intent =
                getActivityProvider().createMainActivityIntent(
                    activity,
                    FennoRiaType.FOLLOWER,
                    paneInfo.getAccountId()
                )
            intent.putExtra("TARGET_DATA", user.screenName)
            startActivity(intent)
        }
        rootView.findViewById<View>(R.id.follower_count_linear_layout)
                .setOnClickListener(followersClickListener)
        followersCount.setOnClickListener(followersClickListener)
        followersCountCaption.setOnClickListener(followersClickListener)
        val favoritesCaption = rootView.findViewById<TextView>(R.id.favorite_count_caption_text)
        // FavLikeSelector.favOrLike chooses which string resource labels this count.
        favoritesCaption.text = getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))
        val favoritesCount = rootView.findViewById<TextView>(R.id.favorite_count_text)
        favoritesCount.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            favoritesCount.text = getCountText(user.favouritesCount)
            FontUtil.setAppTypeface(favoritesCount)
        }
        favoritesCount.setTextColor(profileCountTextColor)
        val favoritesCountCaption = rootView.findViewById<TextView>(R.id.favorite_count_caption_text)
        favoritesCountCaption.setTextColor(profileCountTextColor)
        FontUtil.setAppTypeface(favoritesCountCaption)
        // Same pattern for the FAVORITE timeline. Here the context comes from requireContext
        // rather than the captured activity.
        val favoritesClickListener = View.OnClickListener {
            if (user == null) {
                return@OnClickListener
            }
            // ふぁぼのタイムラインを表示
            val intent =
                getActivityProvider().createMainActivityIntent(
                    requireContext(),
                    FennoRiaType.FAVORITE, paneInfo.getAccountId()
                )
            intent.putExtra("TARGET_DATA", user.screenName)
            startActivity(intent)
        }
        rootView.findViewById<View>(R.id.favorite_count_linear_layout)
                .setOnClickListener(favoritesClickListener)
        favoritesCount.setOnClickListener(favoritesClickListener)
        favoritesCountCaption.setOnClickListener(favoritesClickListener)
        val createdDate = rootView.findViewById<TextView>(R.id.created_date_text)
        createdDate.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            // Prefixes "since: " to the date or elapsed time for user.createdAt. This text uses
            // the date colour and gets no shadow.
            createdDate.text = "since: " + TPDateTimeUtil.formatDateTextOrElapsedTime(
                    activity,
                user.createdAt
            ) + ""
            createdDate.setTextColor(ThemeColor.getDateTextColor().value)
        }

        //
        // Edit
        //

        // 自分のプロフィールのみ編集可
        val profileEditButton = rootView.findViewById<Button>(R.id.profile_edit_button)
        // Only one's own profile can be edited. The edit screen is started with
        // REQUEST_PROFILE_EDIT, and onActivityResult reloads the profile for that code whatever
        // the result code.
        if (screenName != null && screenName != tabAccountScreenName) {
            profileEditButton.visibility = View.GONE
        } else {
            profileEditButton.visibility = View.VISIBLE
            profileEditButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.PENCIL,
                    DEFAULT_DIP,
                    FuncColor.twitterAction
                ), null, null, null
            )

            // ユーザ情報更新(プロフィール編集)
            profileEditButton.setOnClickListener {
                val intent = Intent(activity, ProfileEditActivityAlias::class.java)
                startActivityForResult(intent, REQUEST_PROFILE_EDIT)
            }
        }

        //
        // Send Tweet / DM
        //
        // 投稿画面
        val replyButton = rootView.findViewById<Button>(R.id.send_mention_button)
        // On another person's profile, the reply compose screen opens pre-filled with "@screenName
        // " plus a trailing space, for example "@name ". It opens empty when no user was loaded at
        // render time.
        if (screenName != null && screenName != tabAccountScreenName) {
            replyButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.REPLY,
                    DEFAULT_DIP,
                    FuncColor.twitterAction
                ), null, null, null
            )

            // ツイート送信(Mention)
            replyButton.setOnClickListener {
                val intent = getActivityProvider().createTweetComposeActivityIntent(
                        activity, paneInfo.getAccountId()
                )
                if (user != null) {
                    intent.putExtra("BODY", "@" + user.screenName + " ")
                }
                startActivityForResult(intent, REQUEST_REPLY)
            }
        } else {
            replyButton.visibility = View.GONE
        }
        // DM送信
        val dmButton = rootView.findViewById<Button>(R.id.send_dm_button)
        // The DM button needs a known relationship. The listener reads the relationship field at
        // tap time, not a render-time copy, so it checks for null again and shows a toast when
        // canSourceDm is false.
        if (screenName != null && screenName != tabAccountScreenName) {
            if (relationship != null) {
                dmButton.visibility = View.VISIBLE
                dmButton.setCompoundDrawablesWithIntrinsicBounds(
                        IconUtil.createIconicFontDrawable(
                                activity,
                                ActionIcon.MAIL, DEFAULT_DIP, FuncColor.twitterAction
                        ), null, null, null
                )

                // DMボタンのタップ
                dmButton.setOnClickListener {
                    if (relationship == null) return@setOnClickListener
                    if (relationship!!.canSourceDm()) {
                        // The target is identified by the pane account, the screen name parameter
                        // and the relationship's target user id.
                        val intent = getActivityProvider().createMessageComposeActivityIntent(
                            activity,
                            paneAccountId, screenName, relationship!!.targetUserId, -1
                        )
                        startActivityForResult(intent, REQUEST_SEND_MESSAGE)
                    } else {
                        Toast.makeText(activity, R.string.cannot_send_dm, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } else {
                dmButton.visibility = View.GONE
                // DMボタン(relationship不明のため)
            }
        } else {
            dmButton.visibility = View.GONE
        }

        //
        // User
        //
        // ユーザへの言及を検索
        val replySearchButton = rootView.findViewById<Button>(R.id.user_reply_search_button)
        // Mention search is offered whenever SCREEN_NAME is set, including when it equals the tab
        // account. The query is "@" plus the screen name, for example "@name", sent as TARGET_DATA
        // of a SEARCH timeline.
        if (screenName == null) {
            replySearchButton.visibility = View.GONE
        } else {
            replySearchButton.visibility = View.VISIBLE
            replySearchButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.SEARCH,
                    DEFAULT_DIP,
                    FuncColor.view
                ), null, null, null
            )
            replySearchButton.setOnClickListener {
                val q = "@$screenName"
                val intent =
                    getActivityProvider().createMainActivityIntent(
                        activity,
                        FennoRiaType.SEARCH, paneInfo.getAccountId()
                    )
                intent.putExtra("TARGET_DATA", q)
                startActivity(intent)
            }
        }

        //
        // Functions
        //
        // 画像だけのタイムラインを表示する
        val showImageTimelineButton = rootView.findViewById<Button>(R.id.show_image_timeline_button)
        // Hidden when no user is loaded or the user has zero tweets. Otherwise a tap opens the
        // USERTIMELINE with IMAGE_ONLY_MODE set to true.
        if (user == null || user.statusesCount == 0) {
            showImageTimelineButton.visibility = View.GONE
        } else {
            showImageTimelineButton.visibility = View.VISIBLE
            showImageTimelineButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.PICTURE, DEFAULT_DIP, FuncColor.view
                ), null, null, null
            )
            showImageTimelineButton.setOnClickListener {

                // ユーザ情報のキャッシュを取得できるようにしておく
                DBCache.sUserCacheByScreenName.put(user.screenName, user)
                val intent = getActivityProvider()
                        .createMainActivityIntent(
                                activity,
                                FennoRiaType.USERTIMELINE, paneInfo.getAccountId()
                        )
                intent.putExtra("IMAGE_ONLY_MODE", true)
                intent.putExtra("TARGET_DATA", user.screenName)
                startActivity(intent)
            }
        }

        // リストに追加
        val addToListButton = rootView.findViewById<Button>(R.id.add_to_list_button)
        // Hidden only when there is no SCREEN_NAME parameter. The tap passes the render-time user,
        // which may be null, to ListUseCase.addToList.
        if (screenName == null) {
            addToListButton.visibility = View.GONE
        } else {
            addToListButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.ADD_TO_LIST, DEFAULT_DIP,
                    FuncColor.config
                ), null, null, null
            )
            addToListButton.setOnClickListener {
                ListUseCase(this@ProfileFragment).addToList(
                    user
                )
            }
        }
        // Mute and block share the delete colour for their icons.
        val twitterActionDelete = FuncColor.twitterActionDelete

        // ミュート
        val muteButton = rootView.findViewById<Button>(R.id.mute_button)
        if (screenName != null && screenName != tabAccountScreenName) {
            muteButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity, ActionIcon.MUTE,
                    DEFAULT_DIP, twitterActionDelete
                ), null, null, null
            )
            // screenName is non-null here from the enclosing check, so it can be passed directly
            // to the mute confirmation.
            muteButton.setOnClickListener { MuteUserUseCase(this@ProfileFragment).confirmUserMute(screenName) }
        } else {
            muteButton.visibility = View.GONE
        }

        // BlockSpam
        val blockSpamButton = rootView.findViewById<Button>(R.id.block_spam_button)
        if (screenName != null && screenName != tabAccountScreenName) {
            blockSpamButton.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconicFontDrawable(
                    activity,
                    ActionIcon.BLOCK, DEFAULT_DIP,
                    twitterActionDelete
                ), null, null, null
            )
            // Passes the render-time user to the block/spam menu presenter.
            blockSpamButton.setOnClickListener { ShowBlockSpamMenuPresenter(this@ProfileFragment).showUserBlockSpamMenu(user) }
        } else {
            blockSpamButton.visibility = View.GONE
        }
    }

    /**
     * Uses the SCREEN_NAME parameter, or falls back to tabAccountScreenName, and returns null if
     * both are missing or info is null. For example, "name" gives "profile_name.json".
     */
    fun getProfileCacheFilename(info: PaneInfo?): String? {
        if (info != null) {
            val screenName = info.getParam("SCREEN_NAME") ?: tabAccountScreenName ?: return null
            return "profile_$screenName.json"
        }
        return null
    }

    /**
     * Unlike the profile name, this has no fallback to the tab account. A missing SCREEN_NAME
     * gives "relationship_me.json", and "name" gives "relationship_name.json". A null info returns
     * null.
     */
    fun getRelationshipCacheFilename(info: PaneInfo?): String? {
        if (info != null) {
            val screenName = info.getParam("SCREEN_NAME")
            return if (screenName == null) {
                "${RELATIONSHIP_JSON_BASE}me.json"
            } else {
                "$RELATIONSHIP_JSON_BASE$screenName.json"
            }
        }
        return null
    }

    /**
     * -1 is the value this pane returns on every call.
     */
    override fun getUnreadCount(): Int {
        // 未読なし
        return -1
    }

    // ユーザのリレーションをキャッシュファイルから読み込み
    fun loadRelationshipFromCacheFile() {
        val filename = getRelationshipCacheFilename(mPaneInfo) ?: return
        loadRelationshipFromCacheFile(filename)
    }

    // ユーザのリレーションをキャッシュファイルから読み込み
    fun loadRelationshipFromCacheFile(relationshipCacheFilename: String) {
        MyLog.dd("start[$relationshipCacheFilename]")

        val json = loadTabAccountCacheFile(relationshipCacheFilename)
        if (json != null) {
            // JSONが見つかったのでオブジェクトに変換
            try {
                relationship = TwitterObjectFactory.createRelationship(json)
                MyLog.dd("loaded, wantRetweets[${relationship!!.isSourceWantRetweets()}]")
            } catch (e: TwitterException) {
                MyLog.e(e)
            }
        }
    }

    /**
     * Shows the app bar toolbar each time this page becomes active in the ViewPager.
     */
    override fun onActivatedOnViewPager() {
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
    }

    /**
     * プロフィール表示は、プロフィールのキャッシュファイルをロードして表示する。
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        MyLog.d("ProfileFragment.onActivityCreated")

        // キャッシュから読み込み済みかどうか
        if (user == null) {
            // キャッシュから読み込んでいない、あるいは読み込みに失敗

            // まず、一時キャッシュを探す
            val screenName = mPaneInfo.getParam("SCREEN_NAME")
            if (screenName != null) {
                val cacheUser = DBCache.sUserCacheByScreenName.get(screenName)
                if (cacheUser != null) {
                    // 一時キャッシュ見つかった
                    user = cacheUser

                    // リレーション取得
                    ProfileRelationCacheFileLoadTask(this, mPaneInfo, cacheUser.id).parallelExecute()
                }
            }
        }

        // With no user, this first render shows the mostly empty layout.
        doRender()

        // 表示完了時にキャッシュファイルから読み込む
        if (user == null) {
            val task = ProfileCacheFileLoadTask(this, mPaneInfo)
            task.parallelExecute()
        }
        // Logs the elapsed time since C.sStartedAt for startup timing.
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] ProfileFragment.onActivityCreated done [$mPositionInViewPager]", C.sStartedAt)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only REQUEST_PROFILE_EDIT triggers any action. Results for REQUEST_REPLY and
        // REQUEST_SEND_MESSAGE are ignored.
        when (requestCode) {
            REQUEST_PROFILE_EDIT ->
                // Reload
                doReload()
        }
    }

    /**
     * Only BlockUser triggers a reload; every other action leaves the screen as it is.
     */
    override fun onAfterCommonUserActionTask(action: MenuAction, user: User) {
        if (action == MenuAction.BlockUser) {
            doReload()
        }
    }

    override fun onClickToolbarNewTweetButton() {
        // fennoRiaActivity!! throws if the fragment has no activity when the button is tapped.
        CreateNewTweetPresenter(fennoRiaActivity!!).createNewTweet()
    }

    override fun onClickToolbarReplyButton(): Boolean { return false }

    override fun onClickToolbarScrollToBottomButton(): Boolean { return false }

    override fun onClickToolbarScrollToTopButton(): Boolean { return false }

    override fun onClickToolbarSearchButton(): Boolean { return false }

    /**
     * The update button toggles: a running job is cancelled, otherwise a reload starts. It always
     * returns true so the toolbar treats the tap as handled.
     */
    override fun onClickToolbarUpdateButton(): Boolean {
        if (isCurrentJobRunning()) {
            // 実行中だったので処理中断する
            doCancelTask()
        } else {
            // 実行中でなかったので読み込み
            doReload()
        }
        return true // handled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.d("ProfileFragment.onCreate")
        // Enables this fragment's participation in the options menu.
        setHasOptionsMenu(true)
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] ProfileFragment.onCreate done [$mPositionInViewPager]", C.sStartedAt)
    }

    /**
     * The icon and banner tap listeners are installed once here. Unlike those in doRender, they
     * read the user field at tap time, so they use the latest loaded user without a re-render.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.d("ProfileFragment.onCreateView")

        // レイアウトインフレート
        val fragmentLayout: View = inflater.inflate(R.layout.fragment_profile, container, false)

        // ユーザアイコンタップ
        val userIconImageView = fragmentLayout.findViewById<ImageView>(R.id.usericon_image_view)
        // Opens the image viewer with the original-quality icon URL and the user's profile URL.
        // The !! operators require both the URL and the screen name to be non-null.
        userIconImageView.setOnClickListener {
            if (user != null) {
                val url = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
                val intent = getActivityProvider()
                        .createImageViewerActivityIntent(
                                requireContext(),
                                url!!,
                                TwitterUrlUtil.createTwitterUserUrl(user?.screenName!!)
                        )
                startActivity(intent)
            }
        }
        val backgroundImageView = fragmentLayout.findViewById<ImageView>(R.id.background_image_view)
        // Opens the banner in the image viewer only when a user is loaded and a banner URL exists.
        backgroundImageView.setOnClickListener {
            // 背景イメージのタップ
            if (user != null) {
                val bannerUrl = TPConfig.getProfileBannerURL(user)
                if (bannerUrl != null) {
                    val intent = getActivityProvider().createImageViewerActivityIntent(requireContext(), bannerUrl, TwitterUrlUtil.createTwitterUserUrl(user?.screenName!!))
                    startActivity(intent)
                }
            }
        }
        // Flips the ShowLongBanner setting and saves it. The banner is hidden before doRender
        // restarts its load with the new setting. Returning true consumes the long press, so the
        // click listener does not also run.
        backgroundImageView.setOnLongClickListener { // ロングタップで全画表示切り替え
            val showLongBanner = !TPConfig.getShowLongBanner().value
            TPConfig.getShowLongBanner().value = showLongBanner
            TPConfig.save(activity)
            backgroundImageView.visibility = View.INVISIBLE
            doRender()
            true
        }
        // The fixer's return value is only written to the debug log.
        MyLog.dd("fixed fallbackLineSpacing: " + SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(fragmentLayout))
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] ProfileFragment.onCreateView done [$mPositionInViewPager]", C.sStartedAt)
        return fragmentLayout
    }

    override fun onLongClickToolbarSearchButton(): Boolean { return false }

    override fun onLongClickToolbarUpdateButton(): Boolean { return false }

    override fun safeCloseCurrentDialog() {
        // 特に何もしない
    }

    /**
     * Replaces the default link handling for DOWN and UP touches. It finds the span under the
     * finger, highlights it on DOWN, and opens it on UP. All other touches go to
     * LinkMovementMethod.
     */
    class MyLinkMovementMethod : LinkMovementMethod() {
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            var action = event.action

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                var x = event.x.toInt()
                var y = event.y.toInt()

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll. For example, a touch at x=50 with totalPaddingLeft 10 and scrollX 0
                // becomes x=40.
                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop

                x += widget.scrollX
                y += widget.scrollY

                val layout = widget.layout
                // The line is found from y first, then the character offset within that line is
                // found from x.
                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())

                // Spans whose range covers the touched offset. When several overlap, only the
                // first is used.
                val links: Array<ClickableSpan?> = buffer.getSpans(
                    off, off, ClickableSpan::class.java
                )

                if (links.isNotEmpty()) {
                    if (action == MotionEvent.ACTION_UP) {
                        val link = links[0]
                        // On UP, a URLSpan in a FennoRiaInterface context opens in the external
                        // browser and consumes the touch. Any other span, and a URLSpan in any
                        // other context, runs its own onClick.
                        if (link is URLSpan) {
                            val context = widget.context
                            val linkUrl: String = link.url
                            // Inside a FennoRiaInterface context, URL spans open in the external
                            // browser and the touch is consumed. Other spans, and URL spans in any
                            // other context, use their own onClick.
                            val isFennoRia = context is FennoRiaInterface
                            MyLog.dd("MyLinkMovementMethod.onTouchEvent: UP of UrlSpan: url[$linkUrl], FennoRia?[$isFennoRia]")
                            if (isFennoRia) {
                                // 外部ブラウザで開く
                                (context as FennoRiaInterface).openExternalBrowser(link.url)
                                return true
                            }
                        }
                        links[0]!!.onClick(widget)
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On DOWN, the tapped span is selected so it shows as highlighted until UP
                        // arrives.
                        Selection.setSelection(
                                buffer,
                                buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0])
                        )
                    }
                    // The touch is consumed whenever it landed on a span, whether it was DOWN or
                    // UP.
                    return true
                } else {
                    // A touch outside any span clears the highlight, then continues to the default
                    // handling.
                    Selection.removeSelection(buffer)
                }
            }

            return super.onTouchEvent(widget, buffer, event)
        }

        companion object {
            private var sInstance: MyLinkMovementMethod? = null
            /**
             * One shared instance is created on the first call and returned on every later call,
             * for both the description and URL text views.
             */
            fun getInstance(): MovementMethod {
                if (sInstance == null) {
                    sInstance = MyLinkMovementMethod()
                }
                return sInstance!!
            }
        }
    }

    /**
     * The three request codes are used to tell results apart in onActivityResult.
     * RELATIONSHIP_JSON_BASE is the prefix used for relationship cache filenames.
     */
    companion object {
        const val REQUEST_PROFILE_EDIT = 0
        const val REQUEST_SEND_MESSAGE = 1
        const val REQUEST_REPLY = 2
        const val RELATIONSHIP_JSON_BASE = "relationship_"
    }
}
