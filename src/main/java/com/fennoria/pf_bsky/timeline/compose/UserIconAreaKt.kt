/*
 * Draws an author's avatar in a timeline row, holding the real image back behind LazyBox with a 30
 * ms delay and showing an empty box until then. Once shown, the avatar value goes to TPComposeUtil
 * to get a painter. The modifier is passed through clipIfUseRoundedThumbnail, which may round it.
 * A tap hands the author back through onClickUserIcon.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fennoria.core_compose.LazyBox
import com.fennoria.core_compose.TPComposeUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

@Composable
internal fun UserIconArea(
    author: ActorDefsProfileViewBasic,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    iconSize: Dp,
) {
    // The placeholder has the same size and 4 dp padding as the image, so the row keeps its layout
    // when the delayed image replaces it.
    LazyBox(delayMillis = 30L, placeholderContent = {
        Box(
            modifier = Modifier
                .size(iconSize)
                .padding(4.dp)
        )
    }) {
        val avatar = author.avatar
        Image(
            painter = TPComposeUtil.resolveUserIconPainter(avatar),
            contentDescription = "icon of " + author.displayName,
            modifier = with(TPComposeUtil) {
                Modifier
                    .size(iconSize)
                    .padding(4.dp)
                    .combinedClickable(
                        onClick = {
                            println("ComposeListItemView: onClickIcon")
                            onClickUserIcon.invoke(author)
                        },
                        onLongClick = {
                            println("ComposeListItemView: onLongClickIcon")
                        }
                    ).clipIfUseRoundedThumbnail()
            }
        )
    }
}
