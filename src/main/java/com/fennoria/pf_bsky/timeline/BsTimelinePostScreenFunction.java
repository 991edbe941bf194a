/*
 * Holds a feed view post, a text string, a font size, a theme, nine callbacks, a line height and
 * two ints. When invoked with a Composer and an Integer, it forwards all of them to
 * BsTimelineFragmentScreenKt.actionButtonArea and returns the result. Everything except the two
 * per-call arguments is fixed at construction, so each invocation renders from the same captured
 * state.
 */
package com.fennoria.pf_bsky.timeline;

import androidx.compose.runtime.Composer;

import com.fennoria.domain.Theme;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost;

public final class BsTimelinePostScreenFunction implements Function2 {
    public final FeedDefsFeedViewPost feedItem;
    public final String text;
    public final float fontSize;
    public final Theme theme;
    public final Function1 onReply;
    public final Function1 onRepost;
    public final Function1 onLike;
    public final Function1 onShare;
    public final Function1 onMore;
    public final Function1 onProfileClick;
    public final Function1 onMediaClick;
    public final Function1 onLinkClick;
    public final Function1 onQuoteClick;
    /**
     * fontSize and lineHeight are both floats, and maxLines and flags are both ints. Only the
     * constructor and call order keep each pair apart, because the compiler would not catch a
     * swap.
     */
    public final float lineHeight;
    public final int maxLines;
    public final int flags;

    public BsTimelinePostScreenFunction(FeedDefsFeedViewPost feedItem, String text, float fontSize, Theme theme, Function1 onReply, Function1 onRepost, Function1 onLike, Function1 onShare, Function1 onMore, Function1 onProfileClick, Function1 onMediaClick, Function1 onLinkClick, Function1 onQuoteClick, float lineHeight, int maxLines, int flags) {
        this.feedItem = feedItem;
        this.text = text;
        this.fontSize = fontSize;
        this.theme = theme;
        this.onReply = onReply;
        this.onRepost = onRepost;
        this.onLike = onLike;
        this.onShare = onShare;
        this.onMore = onMore;
        this.onProfileClick = onProfileClick;
        this.onMediaClick = onMediaClick;
        this.onLinkClick = onLinkClick;
        this.onQuoteClick = onQuoteClick;
        this.lineHeight = lineHeight;
        this.maxLines = maxLines;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return BsTimelineFragmentScreenKt.actionButtonArea(this.feedItem, this.text, this.fontSize, this.theme, this.onReply, this.onRepost, this.onLike, this.onShare, this.onMore, this.onProfileClick, this.onMediaClick, this.onLinkClick, this.onQuoteClick, this.lineHeight, this.maxLines, this.flags, (Composer) obj, (Integer) obj2);
    }
}
