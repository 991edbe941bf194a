/*
 * Captures a profile, two dates, a click callback, a font size, a theme, a TPColor, three booleans
 * and two ints. When invoked with a Composer and an Integer, it forwards all of them to
 * BsTimelineFragmentScreenKt.NameRowArea2 and returns the result.
 */
package com.fennoria.pf_bsky.timeline;

import androidx.compose.runtime.Composer;

import com.fennoria.domain.TPColor;
import com.fennoria.domain.Theme;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic;

public final class BsTimelineSummaryScreenFunction implements Function2 {
    public final ActorDefsProfileViewBasic profile;
    /**
     * Both dates are mutable java.util.Date objects stored by reference as received, so any later
     * change the caller makes to them is seen by the next invocation.
     */
    public final java.util.Date createdAt;
    public final java.util.Date updatedAt;
    public final Function0 onClick;
    public final float fontSize;
    public final Theme theme;
    public final TPColor color;
    /**
     * The three booleans sit side by side in the constructor, so argument order must match
     * exactly. A swap compiles but passes the wrong flag to NameRowArea2.
     */
    public final boolean showDate;
    public final boolean isSelected;
    public final boolean isMuted;
    public final int count;
    public final int index;

    public BsTimelineSummaryScreenFunction(ActorDefsProfileViewBasic profile, java.util.Date createdAt, java.util.Date updatedAt, Function0 onClick, float fontSize, Theme theme, TPColor color, boolean showDate, boolean isSelected, boolean isMuted, int count, int index) {
        this.profile = profile;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.onClick = onClick;
        this.fontSize = fontSize;
        this.theme = theme;
        this.color = color;
        this.showDate = showDate;
        this.isSelected = isSelected;
        this.isMuted = isMuted;
        this.count = count;
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return BsTimelineFragmentScreenKt.NameRowArea2(this.profile, this.createdAt, this.updatedAt, this.onClick, this.fontSize, this.theme, this.color, this.showDate, this.isSelected, this.isMuted, this.count, this.index, (Composer) obj, (Integer) obj2);
    }
}
