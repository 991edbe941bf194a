/*
 * Shows posts as a lazily built vertical list with a theme-coloured divider under each one. The
 * StateFlow overload collects the UI state and hands its replyPosts to the list overload, which
 * does the layout. Each row's click callbacks are wrapped so that callers get the post itself,
 * plus the image index for picture clicks. Two previews render one mock post and an empty state.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.fennoria.domain.Theme
import com.fennoria.shared_core.universal_post.UniversalPost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Composable
fun UniversalPostListContent(
    state: StateFlow<UniversalPostListContentUIState>,
    onClickBody: ((UniversalPost) -> Unit) = {},
    onClickPicture: ((UniversalPost, Int) -> Unit) = { _, _ -> },
) {
    // collectAsState recomposes this function on each new emission, so the list below always shows
    // the latest replyPosts; no modifier is passed on, so the default Modifier applies.
    val currentState = state.collectAsState()
    UniversalPostListContent(
        currentState.value.replyPosts,
        onClickBody = onClickBody,
        onClickPicture = onClickPicture,
    )
}

@Composable
fun UniversalPostListContent(
    posts: List<UniversalPost>,
    modifier: Modifier = Modifier,
    onClickBody: ((UniversalPost) -> Unit) = {},
    onClickPicture: ((UniversalPost, Int) -> Unit) = { _, _ -> },
) {
    // The theme is read once per composition and shared by every divider row.
    val currentTheme = Theme.currentTheme
    Box(modifier = modifier.padding(horizontal = 0.dp)) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are addressed by index with no keys, so a row's identity is its position; an
            // empty list yields no rows.
            items(posts.size) { position ->
                val post = posts[position]
                // The view's own body-click argument is ignored and the captured post is passed
                // instead.
                UniversalPostView(
                    post = post,
                    onClickBody = { _ -> onClickBody(post) },
                    onClickPicture = { imageIndex -> onClickPicture(post, imageIndex) },
                )
                // A divider follows every post, including the last.
                Divider(color = currentTheme.listDividerColor.toColor)
            }
        }
    }
}

@Composable
@Preview
fun PublishReplyAreaPreview_1post() {
    TPComposeUtil.prepareCommonPreviewConfig()
    UniversalPostListContent(
        state = MutableStateFlow(
            UniversalPostListContentUIState(
                replyPosts = listOf(
                    UniversalPost.mock(
                        userName = "サンプルユーザー",
                        screenName = "sample_user",
                        text = "ポストの本文テキストです",
                    )
                )
            )
        )
    )
}

@Composable
@Preview
fun PublishReplyAreaPreview_empty() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The default state holds an empty list, so this preview shows no rows.
    UniversalPostListContent(state = MutableStateFlow(UniversalPostListContentUIState()))
}
