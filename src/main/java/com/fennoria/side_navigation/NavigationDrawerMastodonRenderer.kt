/*
 * Fills the navigation drawer header from a Mastodon account: the display name with custom emoji
 * drawn as image spans, the "@" screen name, the avatar and the header image. renderUser is the
 * only entry point, and it is called again for every redraw. A null account hides the icon only.
 * Images load asynchronously through Coil. The circle crop and the background placement come from
 * TPConfig values read on each call, so a changed setting shows on the next render.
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
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.main.databinding.FragmentNavigationDrawerBinding
import com.fennoria.mst_core.getToTPEmoji
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps no per-user state, so one instance can serve every redraw because each call rewrites the
 * binding's views.
 */
class NavigationDrawerMastodonRenderer(private val logger: MyLogger) : KoinComponent {
    /**
     * Resolved from Koin on first access, so Koin must be started before renderUser runs with a
     * non-null account.
     */
    private val emojiHelper: EmojiHelper by inject()

    @SuppressLint("SetTextI18n")
    fun renderUser(
        account: Account?,
        binding: FragmentNavigationDrawerBinding,
        context: Context,
        imageGetter: EmojiImageGetterForTextView
    ) {
        // Only the icon is hidden here, so the name, screen name and background views keep
        // whatever an earlier call set. INVISIBLE, unlike GONE, keeps the icon's layout space.
        if (account == null) {
            binding.profileIcon.visibility = View.INVISIBLE
            return
        }

        run {
            val display = account.getDisplayNameOrUserName()
            val spannableString = SpannableStringBuilder(display)
            // Maps each Mastodon custom emoji to the shared emoji type, so the same span
            // replacement serves this renderer and the Misskey one.
            val tpEmojis = account.emojis.map { mstEmoji -> mstEmoji.getToTPEmoji() }
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                spannableString, emojiHelper, imageGetter, tpEmojis, EmojiSizeType.Name
            )

            binding.profileName.text = spannableString
            binding.profileScreenName.text = "@" + account.acct
            // Targets the getter at the name view, the text whose emoji spans it was just given.
            imageGetter.targetTextView = binding.profileName
        }

        // プロフィールアイコン
        account.avatar.let { iconUrl ->
            logger.dd("profile icon: $iconUrl")
            // Set before the load so an icon hidden by an earlier null render shows again.
            binding.profileIcon.visibility = View.VISIBLE
            binding.profileIcon.load(iconUrl) {
                // Read on every render, so a change to the rounded-thumbnail setting applies the
                // next time the drawer is drawn.
                if (TPConfig.useRoundedThumbnail.value) {
                    // 丸アイコン
                    transformations(CircleCropTransformation())
                }
            }
        }

        // 背景画像
        account.header.let { bannerUrl ->
            logger.dd("profile background image: $bannerUrl")
            // Compared as a raw value against each option's rawValue. A value that matches neither
            // option hides both background views.
            val configValue = TPConfig.sideMenuBackgroundImage.value
            when (configValue) {
                // Each branch shows at most one of the two background views and sets the other to
                // GONE, so switching the setting between renders never leaves both visible.
                SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue -> {
                    // 背景画像(プロフィール背景)の設定
                    binding.backgroundImageBelowProfile.visibility = View.GONE
                    binding.backgroundImageBackgroundOfProfile.visibility = View.VISIBLE
                    binding.backgroundImageBackgroundOfProfile.load(bannerUrl) {
                        transformations(BlurTransformation(context))
                    }
                }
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
