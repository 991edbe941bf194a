/*
 * Fills the navigation drawer's profile header from a UserWrap: the display name with emoji
 * rendered as images, the @acct handle, the avatar and, depending on config, a blurred banner
 * image. Images are enqueued on Coil's image loader and load asynchronously into the bound views.
 * The caller supplies the binding, a context and the emoji image getter, and the EmojiHelper comes
 * from Koin injection. Which banner view is shown is decided by comparing the
 * sideMenuBackgroundImage setting with the raw values of SideMenuBackgroundImageConfig.
 */
package com.fennoria.side_navigation

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.fennoria.core.ui.EmojiImageGetterForTextView
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.SideMenuBackgroundImageConfig
import com.fennoria.domain.UserWrap
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.main.databinding.FragmentNavigationDrawerBinding
import com.fennoria.shared_core.BlurTransformation
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NavigationDrawerProfileRenderer(
    private val logger: MyLogger
) : KoinComponent {

    private val emojiHelper: EmojiHelper by inject()

    @SuppressLint("SetTextI18n")
    fun renderUser(userWrap: UserWrap?, binding: FragmentNavigationDrawerBinding, context: Context, imageGetter: EmojiImageGetterForTextView) {
        // user
        if (userWrap == null) {
            binding.profileIcon.visibility = View.INVISIBLE
        } else {
            val spannableStringBuilder = SpannableStringBuilder(userWrap.name)
            // Custom emojis attached to the user are turned into image spans at name size. Without
            // them, standard emoji may instead be replaced by Twitter-style images, depending on a
            // setting checked inside that helper.
            if (userWrap.emojis.isNotEmpty()) {
                CoreEmojiUtil.replaceTPEmojiToImageSpan(
                    spannableStringBuilder,
                    emojiHelper,
                    imageGetter,
                    userWrap.emojis,
                    EmojiSizeType.Name
                )
            } else {
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
                    spannableStringBuilder,
                    emojiHelper,
                    imageGetter
                )
            }

            binding.profileName.text = spannableStringBuilder
            binding.profileScreenName.text = "@" + userWrap.acct

            // The image getter is pointed at the name view only after the spannable text has been
            // assigned to it.
            imageGetter.setTargetTextView(binding.profileName)

            // icon
            val urlUser = userWrap.avatarUrl
            logger.dd { "profile icon: $urlUser" }
            binding.profileIcon.visibility = View.VISIBLE
            // The request is enqueued rather than run, so this method returns before the avatar
            // loads; the circle crop is added only when rounded thumbnails are enabled.
            binding.profileIcon.context.imageLoader.enqueue(
                    ImageRequest.Builder(binding.profileIcon.context).data(urlUser).target(binding.profileIcon).apply {
                        if (TPConfig.useRoundedThumbnail.value) {
                            transformations(CircleCropTransformation())
                        }
                    }.build()
            )

            // When the user has no banner, neither background view is touched, so their earlier
            // visibility and images stay as they were.
            userWrap.bannerUrl?.let { bannerUrl ->
                logger.dd { "profile background image: $bannerUrl" }
                val userMenuBackgroundImageConfigValue = TPConfig.sideMenuBackgroundImage.value

                when {
                    // The banner fills the background behind the profile: the below-profile view
                    // is hidden, and the banner is blurred before it is shown.
                    userMenuBackgroundImageConfigValue == SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue -> {
                        // 背景にセット
                        binding.backgroundImageBelowProfile.visibility = View.GONE
                        binding.backgroundImageBackgroundOfProfile.visibility = View.VISIBLE

                        binding.backgroundImageBackgroundOfProfile.context.imageLoader.enqueue(
                                ImageRequest.Builder(binding.backgroundImageBackgroundOfProfile.context).data(bannerUrl).target(binding.backgroundImageBackgroundOfProfile).apply {
                                    transformations(BlurTransformation(context))
                                }.build()
                        )
                    }
                    // The banner goes in the view below the profile and is blurred the same way,
                    // while the behind-profile view is hidden.
                    userMenuBackgroundImageConfigValue == SideMenuBackgroundImageConfig.SHOW_BELOW_PROFILE.rawValue -> {
                        // プロフィールの下にセット
                        binding.backgroundImageBelowProfile.visibility = View.VISIBLE
                        binding.backgroundImageBelowProfile.context.imageLoader.enqueue(
                                ImageRequest.Builder(binding.backgroundImageBelowProfile.context).data(bannerUrl).target(binding.backgroundImageBelowProfile).apply {
                                    transformations(BlurTransformation(context))
                                }.build()
                        )

                        binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
                    }
                    else -> {
                        binding.backgroundImageBelowProfile.visibility = View.GONE
                        binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
                    }
                }
            }
        }
    }
}
