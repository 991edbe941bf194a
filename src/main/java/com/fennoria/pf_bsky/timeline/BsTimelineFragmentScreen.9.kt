package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.util.ByteStringCounter
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacet
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetLink
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetMention
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetTag

@Composable
fun UserSearchLink(
    theme: Theme,
    onClick: () -> Unit,
) {
    @Suppress("DEPRECATION")
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(8.dp),
    ) {
        // The box takes the thumbnail size and centers the 24dp search icon inside it.
        Box(modifier = Modifier.size(TPComposeUtil.rememberActualThumbnailSizeDp())) {
            TPComposeUtil.ImageByIconWithColor(
                icon = TPIcons.search,
                contentDescription = "search",
                modifier = Modifier.size(24.dp).align(Alignment.Center),
            )
        }
        Text(
            text = stringResource(id = R.string.menu_search_user),
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 13.sp * FontSize.composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }
}

fun AnnotatedString.Builder.appendUserIcon(
    inlineContentMap: MutableMap<String, InlineTextContent>,
    authorBasic: ActorDefsProfileViewBasic,
    iconImageSizeSp: Float
) {
    TPComposeUtil.appendUserIcon(
        this,
        inlineContentMap = inlineContentMap,
        iconUrl = authorBasic.avatar,
        contentDescription = "icon of ${authorBasic.displayName}",
        inlineId = "icon of ${authorBasic.displayName}",
        iconImageSizeSp = iconImageSizeSp
    )
}

fun createAnnotatedStringOfFacets(
    postText: String?,
    facets: List<RichtextFacet>?,
    theme: Theme
): AnnotatedString {
    return AnnotatedString.Builder().apply {
        val text = postText ?: ""
        append(text)
        // facet indices are byte offsets, so convert them to character indices
        val byteStringCounter = ByteStringCounter(text)
        // When facets is null the result is the plain text with no annotations. Every facet must
        // carry an index with byteStart and byteEnd, and a features list; a missing one throws.
        facets?.forEach { facet ->
            val byteStart = facet.index!!.byteStart!!
            val start = byteStringCounter.indexFromByte(byteStart)
            val byteEnd = facet.index!!.byteEnd!!
            val end = byteStringCounter.indexFromByte(byteEnd)
            // One byte range can carry several features, and each feature adds its own annotation
            // over the same start and end.
            for (feature in facet.features!!) {
                when (feature) {
                    is RichtextFacetLink -> {
                        val uri = feature.uri
                        if (uri == null) {
                            println("BodyArea: url is null (post.text: $postText)")
                            // A link without a URI is skipped, and the post keeps its remaining
                            // facets.
                            continue
                        }
                        // Offsets equal to text.length are accepted because the end index is
                        // exclusive. A converted index outside 0..length skips only this feature,
                        // and the loop goes on to the next one.
                        if (start < 0 || start > text.length) {
                            println("BodyArea: start is out of range: $start (${text.length})")
                            continue
                        }
                        if (end < 0 || end > text.length) {
                            println("BodyArea: end is out of range: $end (${text.length})")
                            continue
                        }
                        // The tag names the annotation kind, so code reading it through
                        // getStringAnnotations must use this same string. The annotation value is
                        // the link URI.
                        addStringAnnotation(
                            tag = "linkTag",
                            annotation = uri,
                            start = start,
                            end = end
                        )
                        TPComposeUtil.addUrlStyle(this, theme, start, end)
                    }
                    is RichtextFacetTag -> {
                        val hashtag = feature.tag
                        if (start < 0 || start > text.length) {
                            println("BodyArea: start is out of range: $start (${text.length})")
                            continue
                        }
                        if (end < 0 || end > text.length) {
                            println("BodyArea: end is out of range: $end (${text.length})")
                            continue
                        }
                        // The annotation value is the tag text as given in the facet.
                        addStringAnnotation(
                            tag = "hashtagTag",
                            annotation = hashtag,
                            start = start,
                            end = end
                        )
                        TPComposeUtil.addUrlStyle(this, theme, start, end)
                    }
                    is RichtextFacetMention -> {
                        val did = feature.did
                        if (did == null) {
                            println("BodyArea: did is null (post.text: $postText)")
                            continue
                        }
                        if (start < 0 || start > text.length) {
                            println("BodyArea: start is out of range: $start (${text.length})")
                            continue
                        }
                        if (end < 0 || end > text.length) {
                            println("BodyArea: end is out of range: $end (${text.length})")
                            continue
                        }
                        // The annotation value is the mentioned account's DID, not the handle
                        // shown in the text.
                        addStringAnnotation(
                            tag = "mentionTag",
                            annotation = did,
                            start = start,
                            end = end
                        )
                        TPComposeUtil.addUrlStyle(this, theme, start, end)
                    }
                    else -> {
                        println("BodyArea: unsupported feature: ${feature.type}")
                    }
                }
            }
        }
    }.toAnnotatedString()
}

/**
 * Returns null for a null author or when neither side follows the other.
 */
fun getMutualFollowMarkIconAndDescriptionPair(authorBasic: ActorDefsProfileViewBasic?): Pair<IconWithColor, String>? {
    if (authorBasic == null) return null

    // A relationship counts as present when the viewer record is non-null; a missing viewer means
    // neither direction.
    val amIFollowing = authorBasic.viewer?.following != null
    val isFollowingMe = authorBasic.viewer?.followedBy != null

    val icon: IconWithColor?
    val description: String?
    if (amIFollowing && isFollowingMe) {
        icon = TPIcons.mutualFollow
        description = "Mutual Follow"
    } else if (amIFollowing) {
        icon = TPIcons.following
        description = "Following"
    } else if (isFollowingMe) {
        icon = TPIcons.followed
        description = "Followed"
    } else {
        icon = null
        description = null
    }

    // The description is set on every branch that sets the icon.
    return if (icon == null) null else Pair(icon, description!!)
}
