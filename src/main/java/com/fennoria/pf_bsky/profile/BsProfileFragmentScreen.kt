/*
 * Draws a Bluesky user's profile as a one-item lazy list inside a pull-to-refresh layout, fed by
 * the view model's profile, isMe, uiState, chatForMember, isRefreshing and redrawCount flows.
 * ProfileHeader stacks the banner, icon and names, then LabelsRow, ButtonsRow, the tappable
 * description, the counts, the known followers and a debug line. Nothing but the background is
 * drawn until the profile is non-null. The one piece of local state is LabelsRow's open label
 * dialog; the buttons and the other tappable areas call view-model methods.
 */
package com.fennoria.pf_bsky.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.HASHTAG_TAG
import com.fennoria.pf_bsky.timeline.LINK_TAG
import com.fennoria.pf_bsky.timeline.MENTION_TAG
import com.fennoria.pf_bsky.timeline.createAnnotatedStringOfFacets
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import jp.quasatro.util.TkConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsLabel
import work.socialhub.kbsky.util.facet.FacetType
import work.socialhub.kbsky.util.facet.FacetUtil

/**
 * The Bluesky profile pane: one item, the loaded user's header (banner, icon, names, labels,
 * buttons, description and counts). Every tap goes to the view model, which turns it into an
 * effect for the fragment.
 */
@Composable
fun BsProfileFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: BsProfileFragmentViewModel,
) {
    // Reading redrawCount makes the screen recompose on each redraw the view model asks for.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    LaunchedEffect(redrawCount) {
    }

    // Each collectAsState subscribes to one view-model flow, so a new value of any of them
    // recomposes this screen and passes the new values down.
    val profile by viewModel.profile.collectAsState()
    val isMe by viewModel.isMe.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // Only whether chatForMember is null matters here: it becomes canSendMessage, which decides if
    // ButtonsRow offers the message button.
    val chatForMember by viewModel.chatForMember.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // Theme and font scale are read once here and handed to every child, which use the passed
    // values for their colours and sizes.
    val theme = Theme.currentTheme
    val fontScale = FontSize.composeFontScale

    // Pulling calls viewModel.refresh(); the indicator follows isRefreshing, so it stays up until
    // the view model clears that flag.
    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
    ) {
        // rememberLazyListState keeps the scroll position across the recompositions the flows
        // above cause.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .background(theme.bgColor.toColor),
            state = rememberLazyListState(),
        ) {
            // Returning from the LazyColumn builder adds no item, so while the profile is loading
            // the list is empty.
            val user = profile ?: return@LazyColumn
            // Keying the item by DID means another user's profile is a new item, so remembered
            // state such as the annotated description or an open label dialog is not carried over
            // to it.
            item(key = user.did) {
                ProfileHeader(user, isMe, chatForMember != null, uiState, theme, fontScale, viewModel)
            }
        }
    }
}

/**
 * Lays out one profile top to bottom; only the banner has a fixed height, the other parts size to
 * their content and some vanish when their data is missing.
 */
@Composable
private fun ProfileHeader(
    user: ActorDefsProfileViewDetailed,
    isMe: Boolean,
    canSendMessage: Boolean,
    uiState: BsProfileFragmentViewModel.UiState,
    theme: Theme,
    fontScale: Float,
    viewModel: BsProfileFragmentViewModel,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // banner
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .background(theme.listDividerColor.toColor)
                .clickable { viewModel.onClickUserBanner(user) }
        ) {
            // Without a banner URL the box stays a plain 120dp bar in the divider colour and can
            // still be tapped.
            if (user.banner != null) {
                AsyncImage(
                    model = user.banner,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 64dp avatar is clipped to a circle; its divider-coloured background shows while
            // the image loads or when the avatar is null.
            AsyncImage(
                model = user.avatar,
                contentDescription = "icon of ${user.displayName}",
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(theme.listDividerColor.toColor)
                    .clickable { viewModel.onClickUserIcon(user) },
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                // An empty display name falls back to the handle.
                Text(
                    text = user.displayName?.ifEmpty { null } ?: user.handle,
                    modifier = Modifier.testTag("displayName"),
                    style = TextStyle(
                        color = theme.titleTextColor.toColor,
                        fontSize = 18.sp * fontScale,
                        fontWeight = FontWeight.Bold,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
                Text(
                    text = "@${user.handle}",
                    modifier = Modifier.testTag("handle"),
                    style = smallStyle(theme, fontScale),
                )
                // Only the presence of viewer.followedBy is checked, not its value.
                if (user.viewer?.followedBy != null) {
                    Text(text = stringResource(R.string.followed_by), style = smallStyle(theme, fontScale))
                }
                // The muted line comes from the view model's uiState, not from the profile's own
                // viewer data.
                if (uiState.muted) {
                    Text(text = stringResource(R.string.muted_by_user), style = smallStyle(theme, fontScale))
                }
            }
        }

        // LabelsRow draws nothing at all when no label comes from an accepted labeler.
        LabelsRow(user.labels, uiState, theme, fontScale)

        ButtonsRow(user, isMe, canSendMessage, viewModel)

        // description: links, hashtags and @handles are tappable
        val description = user.description
        // A null or empty description hides the whole description block.
        if (!description.isNullOrEmpty()) {
            // Keyed on the description text, so facets are extracted and the annotated string
            // rebuilt only when the text changes, not on every recomposition.
            val annotated = remember(description) {
                // FacetUtil works on the plain description text, finding its links, mentions and
                // hashtags as facet records.
                val facetList = FacetUtil.extractFacets(description)
                // A mention's annotation holds its "@handle" text, which onClickUserName resolves.
                val mentions = facetList.records
                    .filter { it.type == FacetType.Mention }
                    .associate { it.displayText to it.displayText }
                // The facet display text and the rich-text facets become the annotated string that
                // the click handler below searches by tag.
                createAnnotatedStringOfFacets(facetList.displayText(), facetList.richTextFacets(mentions), theme)
            }
            MyClickableText(
                text = annotated,
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("description"),
                textStyle = TextStyle(
                    color = theme.bodyTextColor.toColor,
                    fontSize = 14.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                    lineHeight = TPComposeUtil.calcLineHeight(14.sp * fontScale),
                ),
                onClick = { offset, _, _ ->
                    annotated.getStringAnnotations(LINK_TAG, offset, offset).firstOrNull()?.let {
                        // The tags are tried in the order link, hashtag, mention; the early return
                        // stops the later lookups once one annotation covers the tapped offset.
                        viewModel.onClickUrl(it.item)
                        return@MyClickableText
                    }
                    annotated.getStringAnnotations(HASHTAG_TAG, offset, offset).firstOrNull()?.let {
                        // A "#" is put in front of the annotation's item before it is handed over,
                        // so an item "kotlin" arrives as "#kotlin".
                        viewModel.onClickHashtag("#" + it.item)
                        return@MyClickableText
                    }
                    annotated.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()?.let {
                        // A tap on plain text matches none of the three tags and does nothing.
                        viewModel.onClickUserName(it.item)
                    }
                },
                interactionSource = remember { MutableInteractionSource() },
            )
        }

        // counts
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The posts count has no click handler; only the follows and followers counts react to
            // taps.
            CountText(user.postsCount, stringResource(R.string.pane_name_posts), theme, fontScale, Modifier.testTag("postsCount"))
            CountText(
                user.followsCount, stringResource(R.string.profile_follows), theme, fontScale,
                Modifier
                    .testTag("followsCount")
                    .clickable { viewModel.onClickFollowsCount(user) }
            )
            CountText(
                user.followersCount, stringResource(R.string.profile_followers), theme, fontScale,
                Modifier
                    .testTag("followersCount")
                    .clickable { viewModel.onClickFollowersCount(user) }
            )
        }

        // followers this account knows
        val knownFollowers = user.viewer?.knownFollowers
        // Shown only on other users' profiles and only when the count is above zero. Each follower
        // is named by display name or, when that is empty, by handle, so followers named ""
        // (handle a.example) and "Bob" give "…: a.example, Bob".
        if (!isMe && knownFollowers != null && knownFollowers.count > 0) {
            Text(
                text = stringResource(R.string.known_followers) + ": " +
                        knownFollowers.followers.joinToString(", ") { it.displayName?.ifEmpty { null } ?: it.handle },
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clickable { viewModel.onClickKnownFollowersArea() },
                style = smallStyle(theme, fontScale),
            )
        }

        // (debug only) the DID document
        val didDetails = uiState.didDetails
        // Only in debug mode and only once uiState holds DID details; it prints the alsoKnownAs
        // entries joined with commas and the first service endpoint, or nothing when there is
        // none.
        if (TkConfig.debugMode && didDetails != null) {
            Text(
                text = "PLC: ${didDetails.alsoKnownAs?.joinToString()} ${didDetails.service?.firstOrNull()?.serviceEndpoint ?: ""}",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = smallStyle(theme, fontScale),
            )
        }
        // Bottom spacing so the header does not end flush with the list's end.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * The own profile gets an edit button, another user's profile gets a follow button and, when a
 * chat was loaded, a message button; the "@" and "…" buttons are on every profile and Debug only
 * in debug mode.
 */
@Composable
private fun ButtonsRow(
    user: ActorDefsProfileViewDetailed,
    isMe: Boolean,
    canSendMessage: Boolean,
    viewModel: BsProfileFragmentViewModel,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (isMe) {
            OutlinedButton(onClick = { viewModel.onClickEditProfileButton(user) }) {
                Text(stringResource(R.string.profile_edit_button))
            }
        } else {
            // A following record on the viewer means this account follows the user.
            OutlinedButton(
                onClick = { viewModel.onClickFollowButton(user) },
                modifier = Modifier.testTag("followButton"),
            ) {
                // The label reads "following" whenever viewer.following is set; the same
                // onClickFollowButton handler is called in both states.
                Text(stringResource(if (user.viewer?.following != null) R.string.following else R.string.follow))
            }
            // Only offered when the chat with this user could be loaded.
            if (canSendMessage) {
                OutlinedButton(
                    onClick = { viewModel.onClickSendMessageButton(user) },
                    modifier = Modifier.testTag("messageButton"),
                ) {
                    Text(stringResource(R.string.menu_user_send_message))
                }
            }
        }
        // From here on the buttons do not depend on isMe.
        OutlinedButton(onClick = { viewModel.onClickSendPostButton(user) }) {
            Text("@")
        }
        OutlinedButton(
            onClick = { viewModel.onClickOtherMenuButton(user) },
            modifier = Modifier.testTag("otherMenuButton"),
        ) {
            Text("…")
        }
        if (TkConfig.debugMode) {
            OutlinedButton(onClick = { viewModel.onClickDebugButton(user) }) {
                Text("Debug")
            }
        }
    }
}

/**
 * The labels the account accepts from their labelers; tapping one shows what it means.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LabelsRow(
    labels: List<LabelDefsLabel>?,
    uiState: BsProfileFragmentViewModel.UiState,
    theme: Theme,
    fontScale: Float,
) {
    // Keeps only labels whose source DID is in acceptLabelerDids; a null label list becomes empty
    // through orEmpty, and then the early return draws nothing.
    val filterLabels = labels.orEmpty().filter { uiState.acceptLabelerDids.contains(it.src) }
    if (filterLabels.isEmpty()) {
        return
    }
    // name and description of the tapped label
    var shownLabel by remember { mutableStateOf<Pair<String, String>?>(null) }
    // FlowRow wraps the labels onto further lines when they do not fit the width.
    FlowRow(modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
        // A label without a value is skipped.
        filterLabels.forEach { label ->
            val labelValue = label.`val` ?: return@forEach
            // The current language's strings, else the first ones.
            val strings = uiState.serviceDidToLabelerViewDetailedMap[label.src]
                ?.policies
                ?.labelValueDefinitions
                ?.firstOrNull { it.identifier == labelValue }
                ?.locales
                ?.let { locales -> locales.firstOrNull { it.lang == LocaleConfig.currentLang } ?: locales.firstOrNull() }
            // Without a matching definition or locale the raw label value is shown, and the
            // dialog's description is then empty.
            val labelName = strings?.name ?: labelValue
            Row(
                modifier = Modifier
                    .padding(end = 6.dp)
                    .clickable { shownLabel = labelName to (strings?.description ?: "") },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The labeler's avatar is looked up by the label's source DID; without one only
                // the text is drawn.
                val avatarUrl = uiState.labelerProfileMap[label.src]?.avatar
                if (avatarUrl != null) {
                    // The icon grows with the font scale, so at scale 1.2 it is 14 × 1.2 = 16.8dp.
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp * fontScale)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
                // At font scale 1.2 the label text is 11 × 1.2 = 13.2sp.
                Text(
                    text = labelName,
                    modifier = Modifier.padding(start = 2.dp),
                    style = TextStyle(
                        color = theme.dateTextColor.toColor,
                        fontSize = (11 * fontScale).sp,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
        }
    }
    // While shownLabel holds a name and description, a dialog shows them; dismissing it or
    // pressing OK sets shownLabel back to null, which removes the dialog.
    shownLabel?.let { (name, description) ->
        AlertDialog(
            onDismissRequest = { shownLabel = null },
            confirmButton = {
                TextButton(onClick = { shownLabel = null }, content = okButtonContent)
            },
            title = { Text(name) },
            text = { Text(description) },
        )
    }
}

/**
 * A bold number followed by its caption; a null count is shown as 0.
 */
@Composable
private fun CountText(count: Int?, caption: String, theme: Theme, fontScale: Float, modifier: Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = (count ?: 0).toString(),
            style = TextStyle(
                color = theme.titleTextColor.toColor,
                fontSize = 14.sp * fontScale,
                fontWeight = FontWeight.Bold,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = caption, style = smallStyle(theme, fontScale))
    }
}

/**
 * The 12sp small text in the date colour, scaled by the font scale, so scale 1.5 gives 18sp.
 */
private fun smallStyle(theme: Theme, fontScale: Float) = TextStyle(
    color = theme.dateTextColor.toColor,
    fontSize = 12.sp * fontScale,
    fontFamily = TPComposeFontProvider.myFontFamily,
)

