/*
 * Renders a preview of a design that is about to be imported. It shows confirmation text, then a
 * mock status bar, toolbar and tab strip painted in the imported theme's colors, then a list of
 * sample posts. PreviewDesignContent reads its state from a StateFlow and hands the posts and the
 * imported theme to UniversalPostListContent. The list's header slot holds the messages and calls
 * FakeStatusTitleTabBar. createPreviewPosts builds a fixed list of sample posts of the type the
 * state's posts field holds.
 */
package com.fennoria.main_usecase_impl.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core.AppTitleToolbarUIState
import com.fennoria.core_compose.AppTitleToolbar
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalPostListContent
import com.fennoria.core_compose.toColor
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPAccount
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser
import com.fennoria.shared_core.util.SharedResourceUtil
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

// Empty composable content
internal val emptyContent: @Composable () -> Unit = {}

/**
 * Draws three stacked rows that imitate the top of the main screen: a status bar, the app toolbar
 * and a single tab. Every background comes from uiState.theme, so the rows show the imported
 * colors rather than the colors currently in use.
 */
@Composable
internal fun FakeStatusTitleTabBar(uiState: PreviewDesignContentUIState, fontScale: Float) {
    // The height is fixed at 30dp, so a large fontScale can crowd the 12sp clock text inside this
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(uiState.theme.statusBarColor.toColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text color is computed from the bar's raw color value, so it changes with whatever
        // status bar color the imported theme defines.
        val textColor = Color(SharedResourceUtil.getTextColorOfBackgroundColor(uiState.theme.statusBarColor.value))
        // The time text is fixed, so the preview looks the same whenever it is shown. Font size
        // and line height are both scaled by fontScale; for example, a scale of 1.2 gives 14.4sp,
        // and calcLineHeight receives that same 14.4sp.
        Text(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = "13:20",
            color = textColor,
            style = TextStyle(
                color = textColor,
                fontSize = 12.sp.times(fontScale),
                fontFamily = TPComposeFontProvider.myFontFamily,
                lineHeight = TPComposeUtil.calcLineHeight(12.sp.times(fontScale)),
            ),
        )
    }
    // This row has no fixed height, so it takes the height that AppTitleToolbar lays out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(uiState.theme.actionBarColor.toColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Built fresh on each recomposition with empty text fields and nothing selected, so the
        // toolbar shows only its idle look in the imported theme.
        val appTitleToolbarUIState = AppTitleToolbarUIState(
            visible = true,
            currentTabPosition = 1,
            title = "",
            userSecondaryName = "",
            instanceName = "",
            theme = uiState.theme,
            selectedPostIdCount = 0,
            isSelectedPostFavorited = false,
            isSelectedPostReposted = false,
            isSelectedContentFromConfiguredAccount = false,
            selectedPostMediaUrls = "",
        )
        // Every callback does nothing, so tapping the toolbar in the preview has no effect.
        AppTitleToolbar(
            state = appTitleToolbarUIState,
            onClickNewMedia = { /*nop*/ },
            onClickCollapseTabs = { /*nop*/ },
            onClickSwitchToNextAccount = { _: TPAccount -> /*nop*/ }
        )
    }
    // This row stands in for the tab strip: a 36dp band in the theme's tab color with one centered
    // label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(uiState.theme.tabColor.toColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tab label color is derived from the tab color the same way the status bar text color
        // is derived from the status bar color.
        val textColor = Color(SharedResourceUtil.getTextColorOfBackgroundColor(uiState.theme.tabColor.value))
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            text = stringResource(R.string.theme_timeline),
            color = textColor,
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = textColor,
                fontSize = 14.sp.times(fontScale),
                fontFamily = TPComposeFontProvider.myFontFamily,
                lineHeight = TPComposeUtil.calcLineHeight(14.sp.times(fontScale)),
            ),
        )
    }
}

/**
 * Collects the state and lays out the whole preview as a single post list, so the header and the
 * sample posts scroll together.
 */
@Composable
internal fun PreviewDesignContent(state: StateFlow<PreviewDesignContentUIState>) {
    // The delegated value means a new emission on the flow recomposes this function with the
    // latest posts and theme.
    val uiState by state.collectAsState()

    // The scale is read once per composition and passed to every text, including the text in
    // FakeStatusTitleTabBar, so all preview text sizes move together.
    val fontScale = FontSize.getComposeFontScale()
    // The header messages use the app's current theme, while the mock bars and posts use
    // uiState.theme. This keeps the messages readable even if the imported colors would clash with
    // the surrounding screen.
    val currentUITheme = Theme.currentTheme

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The posts are drawn with theme = uiState.theme, so they show how the imported design
        // renders timeline items. The empty footer lambda means nothing follows the last post.
        UniversalPostListContent(
            uiState.posts,
            Modifier.fillMaxWidth(),
            null,
            header = {
                // メッセージ
                Text(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    text = stringResource(R.string.import_confirm_message),
                    color = currentUITheme.systemTextColor.toColor,
                    style = TextStyle(
                        color = currentUITheme.systemTextColor.toColor,
                        fontSize = 14.sp.times(fontScale),
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        lineHeight = TPComposeUtil.calcLineHeight(14.sp.times(fontScale)),
                    ),
                )

                // インポート後のテーマ名
                val message = stringResource(R.string.import_theme_name_message, uiState.theme.id.name) +
                        "\n" +
                        stringResource(
                            R.string.import_theme_color_overwrite_warning,
                            uiState.theme.id.name
                        ) +
                        "\n" +
                        "* " +
                        stringResource(
                            R.string.import_restart_message,
                            stringResource(com.fennoria.shared_core.R.string.app_name)
                        )

                Text(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    text = message,
                    color = currentUITheme.systemTextColor.toColor,
                    style = TextStyle(
                        color = currentUITheme.systemTextColor.toColor,
                        fontSize = 12.sp.times(fontScale),
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        lineHeight = TPComposeUtil.calcLineHeight(12.sp.times(fontScale)),
                    ),
                )

                Divider(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = currentUITheme.listDividerColor.toColor,
                    thickness = 0.8.dp,
                )

                FakeStatusTitleTabBar(uiState, fontScale)
            },
            footer = {
            },
            theme = uiState.theme,
        )
    }
}

/**
 * Returns four posts from three users, chosen to cover distinct display cases: the account's own
 * post, another user's post, a reply that mentions the account, and a reposted post with a repost
 * count.
 */
@Suppress("SpellCheckingInspection")
internal fun createPreviewPosts(): List<UniversalPost> {
    // create users
    val userColor1 = ColorLabel.getUserColor(InstanceName.bsky_social, "preview")
    // The account's own user, who authors the first post.
    val user11 = UniversalUser(
        displayName = "やまだたろう",
        screenName = "sample_user",
        iconResOrUrl = IconResOrUrl.IconUrl(
            "https://media.social.example/avatars/sample_user.jpg"
        ),
        backgroundColor = userColor1,
    )
    // All three getUserColor calls pass the same instance name and key.
    val userColor2 = ColorLabel.getUserColor(InstanceName.bsky_social, "preview")
    // This user authors the second and third posts and is also the reposter on the fourth.
    val user12 = UniversalUser(
        displayName = "さんぷる",
        screenName = "sample_account",
        iconResOrUrl = IconResOrUrl.IconUrl(
            "https://media.social.example/avatars/sample_account.png"
        ),
        backgroundColor = userColor2,
    )

    // Color for the author of the reposted post, who is the only user whose screen name includes
    // an instance part.
    val userColor3 = ColorLabel.getUserColor(InstanceName.bsky_social, "preview")
    val user2 = UniversalUser(
        displayName = "たろう",
        screenName = "sample_user@social.example",
        iconResOrUrl = IconResOrUrl.IconUrl(
            "https://media.social.example/avatars/sample_user_400x400.jpg"
        ),
        backgroundColor = userColor3,
    )

    // Each createdAt is Date(), so every post carries the time this function ran. Only post3 has
    // isAccountMentioned set, and post3 and post4 both set isHighlighted; post4 also gives
    // repostUser and numReposts = 3 so the repost decoration appears.
    val statuses: List<UniversalPost> = listOf(
        UniversalPost(
            id = "post1",
            user = user11,
            content = "自分の投稿です。このデザインのプレビューです。\n実際の表示はこのようになります。",
            createdAt = Date(),
            isAccountPost = true,
            isAccountMentioned = false,
            isSensitive = false,
        ),
        UniversalPost(
            id = "post2",
            user = user12,
            content = "他人の投稿です。",
            createdAt = Date(),
            isAccountPost = false,
            isAccountMentioned = false,
            isSensitive = false,
        ),
        UniversalPost(
            id = "post3",
            user = user12,
            content = "@sample_user 自分宛の返信です",
            createdAt = Date(),
            isAccountPost = false,
            isAccountMentioned = true,
            isSensitive = false,
            isHighlighted = true,
        ),
        UniversalPost(
            id = "post4",
            user = user2,
            content = "ハッシュタグを含む投稿です。ブーストされています。 #ZonePane",
            createdAt = Date(),
            isAccountPost = false,
            isAccountMentioned = false,
            isSensitive = false,
            repostUser = user12,
            numReposts = 3,
            isHighlighted = true,
        ),
    )
    // A new list is built on each call, so each caller gets its own list and its own timestamps.
    return statuses
}
