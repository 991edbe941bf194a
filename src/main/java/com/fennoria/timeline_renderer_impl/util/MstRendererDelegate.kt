/*
 * Appends a Mastodon status's header text in place to a caller-supplied SpannableStringBuilder: an
 * icon for non-public visibility, then the creation time as a date or elapsed time.
 */
package com.fennoria.timeline_renderer_impl.util

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.toDrawableWithBounds
import jp.quasatro.util.TkUtil
import com.fennoria.shared_core.util.appendWith
import mastodon4j.api.entity.Status

class MstRendererDelegate(private val context: Context) {

    private fun appendMastodonVisibilityIcon(ssb: SpannableStringBuilder, status: Status) {
        val visibilityEx = status.visibilityEx
        // Public posts add nothing, so only other visibilities get the icon and its spacer.
        if (visibilityEx == Status.Visibility.Public) return

        val icon = Mastodon4jUtil.getVisibilityIcon(visibilityEx)
        // The icon is sized to 70% of the list date font size, converted from sp to pixels, and
        // attached to the appended visibility value text; the spacer after it is a half-size
        // space.
        ssb.appendWith(visibilityEx.value).drawable(IconWithColor(icon, TPColor.ICON_DEFAULT_COLOR).toDrawableWithBounds(context, (TkUtil.spToPixel(context, FontSize.listDateSize) * 0.7f).toInt()))
        ssb.appendWith(" ").relativeSize(0.5f)
    }

    fun appendMastodonVisibilityIconAndDate(ssb: SpannableStringBuilder, status: Status) {
        appendMastodonVisibilityIcon(ssb, status)
        // 時刻
        ssb.append(TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, status.createdAt))
    }
}
