/*
 * Captures a profile, a post view, a font size, a theme, a modifier, two click callbacks and an
 * int. When invoked with a Composer and an Integer, it forwards them to
 * BsTimelineFragmentScreenKt.NormalQuoteArea2 and returns its result.
 */
package com.fennoria.pf_bsky.timeline;

import B.l_2;

import androidx.compose.runtime.Composer;

import com.fennoria.domain.Theme;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic;
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView;

public final class BsTimelineProfileScreenFunction implements Function2 {
    public final ActorDefsProfileViewBasic profile;
    public final FeedDefsPostView post;
    public final float fontSize;
    public final Theme theme;
    public final l_2 modifier;
    public final Function1 onClick;
    public final Function1 onLongClick;
    public final int maxLines;

    public BsTimelineProfileScreenFunction(ActorDefsProfileViewBasic profile, FeedDefsPostView post, float fontSize, Theme theme, l_2 modifier, Function1 onClick, Function1 onLongClick, int maxLines) {
        this.profile = profile;
        this.post = post;
        this.fontSize = fontSize;
        this.theme = theme;
        this.modifier = modifier;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.maxLines = maxLines;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return BsTimelineFragmentScreenKt.NormalQuoteArea2(this.profile, this.post, this.fontSize, this.theme, this.modifier, this.onClick, this.onLongClick, this.maxLines, (Composer) obj, (Integer) obj2);
    }
}
