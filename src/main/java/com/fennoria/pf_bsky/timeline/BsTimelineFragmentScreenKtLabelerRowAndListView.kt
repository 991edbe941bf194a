/*
 * Renders two Compose pieces for a Bluesky timeline: a wrapping row of moderation-label chips for
 * an actor, and a row describing a graph list. LabelerRowArea keeps only labels from accepted
 * sources, then looks up each label's source in the UiState maps to find an avatar and a display
 * name. ListView combines the list's name, creator handle and description into one annotated
 * string, and sends taps on the avatar or the text to the same optional callback. Both scale their
 * sizes by fontScale and take their colors from the Theme.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.toColor
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel.UiState
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * Emits nothing at all when the actor has no labels. Otherwise it emits one chip per kept label,
 * in the order the labels appear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LabelerRowArea(basic: ActorDefsProfileViewBasic,
                           uiState: UiState,
                           fontScale: Float,
                           theme: Theme
) {
    // Only labels issued by accepted labelers are shown
    val filteredLabels = basic.labels?.filter { it.src in uiState.acceptLabelerDids  }
    // Covers two cases: labels itself is null, or every label was filtered out. Returning early
    // here avoids laying out an empty padded FlowRow.
    if (filteredLabels.isNullOrEmpty()) {
        return
    }
    // FlowRow wraps the chips onto further lines when they do not fit the available width.
    FlowRow(
        modifier = Modifier
            .padding(top = 2.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Center
    ) {
        for (label in filteredLabels) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(end = 4.dp)
            ) {
                // The avatar is drawn only when the source's profile is in the map and has an
                // avatar. Its size scales with text, e.g. fontScale 1.5 gives 21dp.
                val labelerProfile = uiState.labelerProfileMap[label.src]
                if (labelerProfile?.avatar != null) {
                    AsyncImage(
                        model = labelerProfile.avatar,
                        modifier = Modifier
                            .size(14.dp * fontScale)
                            .clip(CircleShape),
                        contentDescription = null,
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Crop,
                    )
                }
                val labelValue = label.`val`
                // A label whose val is null gets no text, so its chip shows at most the avatar.
                if (labelValue != null) {
                    val labelerViewDetailed = uiState.serviceDidToLabelerViewDetailedMap[label.src]
                    val lang = LocaleConfig.currentLang
                    // Localized label name; falls back to another locale when the current language has none
                    val labelName = remember(labelerViewDetailed, labelValue, lang) {
                        labelerViewDetailed?.policies?.labelValueDefinitions?.find {
                            it.identifier == labelValue
                        }?.let { labelValueDefinition ->
                            labelValueDefinition.locales?.find { it.lang == lang } ?: labelValueDefinition.locales?.lastOrNull()
                        }?.name
                    }
                    // Falls back to the raw label value when there is no matching definition or
                    // locale entry.
                    Text(
                        text = labelName ?: labelValue,
                        modifier = Modifier
                            .padding(start = 2.dp),
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = theme.dateTextColor.toColor,
                            fontSize = 10.sp * fontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Shows one graph list. When onClickListName is null, taps on the avatar and the text do nothing.
 * interactionSource is passed straight through to MyClickableText.
 */
@Composable
private fun ListView(
    view: GraphDefsListView,
    fontScale: Float,
    theme: Theme,
    onClickListName: ((GraphDefsListView) -> Unit)? = null,
    interactionSource: MutableInteractionSource
) {
    Row(
        modifier = Modifier.fillMaxWidth()
    ) {
        val avatar = view.avatar
        if (avatar != null) {
            // Shown only when the list has an avatar; otherwise the text starts at the left edge
            // of the row.
            AsyncImage(
                model = avatar,
                contentDescription = "",
                modifier = Modifier
                    .size(48.dp)
                    .clickable(
                        onClick = {
                            println("ListView: onClickImage")
                            onClickListName?.invoke(view)
                        }
                    )
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = null,
                contentScale = ContentScale.Crop
            )
        }
        val listName = view.name
        // Rebuilt only when one of these keys changes. The name uses the base style below. The
        // handle line is 11sp in the date color, and the description is 10sp in the title color.
        // At fontScale 1.2 these are 13.2sp and 12sp.
        val annotatedString = remember(listName, view.creator.handle, view.description, fontScale, theme) {
            buildAnnotatedString {
                append(view.name)
                append("\n")
                withStyle(
                    SpanStyle(
                        fontSize = 11.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        color = theme.dateTextColor.toColor
                    )
                ) {
                    append("List by @${view.creator.handle}")
                }
                append("\n")
                // The description span is skipped when it is null, but the newline above is still
                // appended.
                if (view.description != null) {
                    withStyle(
                        SpanStyle(
                            fontSize = 10.sp * fontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                            color = theme.titleTextColor.toColor
                        )
                    ) {
                        append(view.description)
                    }
                }
            }
        }
        // The 12sp body-color base style applies to the name and to any text not inside a span.
        // onClickLink ignores its three arguments and calls the callback with this list. A long
        // click does nothing.
        MyClickableText(
            annotatedString = annotatedString,
            style = TextStyle(
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
                color = theme.bodyTextColor.toColor
            ),
            modifier = Modifier.padding(horizontal = 4.dp),
            onClickLink = { _, _, _ ->
                onClickListName?.invoke(view)
            },
            onLongClickLink = { _, _, _ -> },
            interactionSource = interactionSource,
        )
    }
}
