/*
 * Renders a Misskey user into the same navigation drawer header the Mastodon renderer uses, with
 * the same views, settings and image handling. The user's name, with its custom emoji replaced by
 * image spans, and an "@" screen name that includes the host fill the text views. Coil then loads
 * the avatar and the banner asynchronously. The TPConfig settings for round icons and background
 * placement are read on every call, and a null user only hides the icon.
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
import com.fennoria.domain.SideMenuBackgroundImageConfig
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.main.databinding.FragmentNavigationDrawerBinding
import com.fennoria.mst_core.getEmojisOrEmpty
import com.fennoria.mst_core.getToTPEmoji
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import misskey4j.entity.User
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds no per-user state, so every renderUser call rewrites the header views from the given user
 * alone.
 */
class NavigationDrawerMisskeyRenderer(private val logger: MyLogger) : KoinComponent {
    /**
     * Injected lazily from Koin on first use, so Koin must be running before a non-null user is
     * rendered.
     */
    private val emojiHelper: EmojiHelper by inject()

    @SuppressLint("SetTextI18n")
    fun renderUser(
        user: User?,
        binding: FragmentNavigationDrawerBinding,
        context: Context,
        imageGetter: EmojiImageGetterForTextView
    ) {
        // The early return hides just the icon, so the texts and backgrounds from a previous
        // render stay on screen.
        if (user == null) {
            binding.profileIcon.visibility = View.INVISIBLE
            return
        }

        run {
            val displayName = user.getDisplayName()
            val spannableString = SpannableStringBuilder(displayName)
            // Converts the Misskey emojis to the shared emoji type so CoreEmojiUtil can swap their
            // codes in the name for image spans sized for names.
            val tpEmojis = user.getEmojisOrEmpty().map { emoji -> emoji.getToTPEmoji() }
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                spannableString, emojiHelper, imageGetter, tpEmojis, EmojiSizeType.Name
            )

            binding.profileName.text = spannableString
            // Uses the host-qualified screen name, so users from other servers are distinguished
            // in the header.
            binding.profileScreenName.text = "@" + user.getScreenNameWithHost()
            // Assigned after the text so the getter is tied to the view now holding the spans it
            // supplied.
            imageGetter.targetTextView = binding.profileName
        }

        // プロフィールアイコン
        user.avatarUrl.let { iconUrl ->
            logger.dd("profile icon: $iconUrl")
            // Visibility is restored first, undoing an INVISIBLE left by a previous null render.
            binding.profileIcon.visibility = View.VISIBLE
            binding.profileIcon.load(iconUrl) {
                // Rounded-thumbnail setting is checked per render; with it off the avatar loads
                // uncropped.
                if (TPConfig.useRoundedThumbnail.value) {
                    // 丸アイコン
                    transformations(CircleCropTransformation())
                }
            }
        }

        // 背景画像
        user.bannerUrl.let { bannerUrl ->
            logger.dd("profile background image: $bannerUrl")
            // Matched by rawValue. An unknown or "hide" value falls to the else branch, which sets
            // both background views to GONE.
            val configValue = TPConfig.sideMenuBackgroundImage.value
            when (configValue) {
                // Only the profile-background view gets the blurred banner here, and the
                // below-profile view is hidden.
                SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue -> {
                    // 背景画像(プロフィール背景)の設定
                    binding.backgroundImageBelowProfile.visibility = View.GONE
                    binding.backgroundImageBackgroundOfProfile.visibility = View.VISIBLE
                    binding.backgroundImageBackgroundOfProfile.load(bannerUrl) {
                        transformations(BlurTransformation(context))
                    }
                }
                // Mirrors the branch above with the roles swapped. The blurred banner goes below
                // the profile, and the other view is set to GONE.
                SideMenuBackgroundImageConfig.SHOW_BELOW_PROFILE.rawValue -> {
                    // 背景画像(プロフィール下)の設定
                    binding.backgroundImageBelowProfile.visibility = View.VISIBLE
                    binding.backgroundImageBelowProfile.load(bannerUrl) {
                        transformations(BlurTransformation(context))
                    }

                    binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
                }
                else -> {
                    // 背景画像を非表示に
                    binding.backgroundImageBelowProfile.visibility = View.GONE
                    binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
                }
            }
        }
    }
}
