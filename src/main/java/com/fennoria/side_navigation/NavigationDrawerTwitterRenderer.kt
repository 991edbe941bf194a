/*
 * Fills the navigation drawer header from a Twitter user: the name with emoji turned into image
 * spans, the "@" screen name, the icon and, if set, a blurred banner. The side-menu background
 * setting decides which of the two banner image views is shown, and the others are set to GONE.
 * EmojiHelper comes from Koin injection, so a Koin context must be running before renderUser is
 * called.
 */
package com.fennoria.side_navigation

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import coil.load
import coil.transform.BlurTransformation
import coil.transform.CircleCropTransformation
import com.fennoria.core.ui.EmojiImageGetterForTextView
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.SideMenuBackgroundImageConfig
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.main.databinding.FragmentNavigationDrawerBinding
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User

class NavigationDrawerTwitterRenderer(
    private val logger: MyLogger
) : KoinComponent {

    private val emojiHelper: EmojiHelper by inject()

    @SuppressLint("SetTextI18n")
    fun renderUser(
        user: User?,
        binding: FragmentNavigationDrawerBinding,
        context: Context,
        imageGetter: EmojiImageGetterForTextView
    ) {
        // A null user hides only the icon; name, screen name and banner views keep whatever they
        // showed before.
        if (user == null) {
            // ないときは表示しない
            binding.profileIcon.visibility = View.INVISIBLE
            return
        }

        // ユーザー名
        val name = user.name

        // 絵文字→画像
        val builder = SpannableStringBuilder(name)
        // The builder is passed to the emoji util before it is set as text, so any spans the util
        // adds show up in profileName.
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
            builder,
            emojiHelper,
            imageGetter
        )
        binding.profileName.text = builder
        // For example, screen name "abc" is shown as "@abc".
        binding.profileScreenName.text = "@" + user.screenName

        // Emoji
        imageGetter.setTargetTextView(binding.profileName)

        // ユーザーアイコン画像
        val profileImageUrl = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
        logger.dd("profile icon: $profileImageUrl")
        binding.profileIcon.visibility = View.VISIBLE
        // The icon loads at ORIGINAL quality and is circle-cropped only while the
        // rounded-thumbnail setting is on.
        binding.profileIcon.load(profileImageUrl) {
            if (TPConfig.useRoundedThumbnail.value) {
                transformations(CircleCropTransformation())
            }
        }

        // ユーザー背景画像
        val userProfileBackgroundImageUrl = user.profileBanner1500x500URL
            ?: user.profileBannerIPadRetinaURL
            ?: return
        // The 1500x500 banner is preferred, with the iPad retina one as fallback; if both are null
        // the method has already returned, and the banner views keep their earlier visibility.
        logger.dd("profile background image: $userProfileBackgroundImageUrl")
        // The setting's raw value is compared with each enum's rawValue; any other value hides
        // both banner views.
        when (TPConfig.sideMenuBackgroundImage.value) {
            SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue -> {
                // プロフィール領域に背景として表示
                binding.backgroundImageBelowProfile.visibility = View.GONE
                binding.backgroundImageBackgroundOfProfile.visibility = View.VISIBLE
                binding.backgroundImageBackgroundOfProfile.let { imageView ->
                    imageView.load(userProfileBackgroundImageUrl) {
                        // A blur is applied in both display modes, using the context passed to
                        // renderUser.
                        transformations(BlurTransformation(context))
                    }
                }
            }
            SideMenuBackgroundImageConfig.SHOW_BELOW_PROFILE.rawValue -> {
                // メニュー項目の上部に表示
                binding.backgroundImageBelowProfile.visibility = View.VISIBLE
                binding.backgroundImageBelowProfile.let { imageView ->
                    imageView.load(userProfileBackgroundImageUrl) {
                        transformations(BlurTransformation(context))
                    }
                }
                binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
            }
            else -> {
                // 表示しない
                binding.backgroundImageBelowProfile.visibility = View.GONE
                binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
            }
        }
    }
}
