/*
 * Captures a feed post, a profile, a post view, an account id, a theme, a font size, five action
 * callbacks, header and footer content, a modifier and two ints. On invocation with a Composer and
 * an Integer, it hands them in that order to BsTimelineFragmentScreenKt.BodyArea2. Its fields and
 * constructor match BsTimelineThreadScreenFunction exactly, and the delegate is the only
 * difference: BodyArea2 here, bodyArea there. Constructing the wrong class therefore compiles but
 * renders through the other function.
 */
package com.fennoria.pf_bsky.timeline;

import B.l_2;

import androidx.compose.runtime.Composer;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.Theme;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic;
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView;
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost;

public final class BsTimelineListScreenFunction implements Function2 {
    public final FeedPost post;
    public final ActorDefsProfileViewBasic profile;
    public final FeedDefsPostView postView;
    public final AccountId accountId;
    public final Theme theme;
    public final float fontSize;
    public final Function1 onReply;
    public final Function1 onRepost;
    public final Function1 onLike;
    public final Function1 onShare;
    public final Function1 onMore;
    public final Function2 header;
    public final Function2 footer;
    public final l_2 modifier;
    /**
     * These are the last two values before the per-call arguments, and their order must match
     * BodyArea2's parameters. Swapping depth and index would compile but pass the wrong values.
     */
    public final int depth;
    public final int index;

    public BsTimelineListScreenFunction(FeedPost post, ActorDefsProfileViewBasic profile, FeedDefsPostView postView, AccountId accountId, Theme theme, float fontSize, Function1 onReply, Function1 onRepost, Function1 onLike, Function1 onShare, Function1 onMore, Function2 header, Function2 footer, l_2 modifier, int depth, int index) {
        this.post = post;
        this.profile = profile;
        this.postView = postView;
        this.accountId = accountId;
        this.theme = theme;
        this.fontSize = fontSize;
        this.onReply = onReply;
        this.onRepost = onRepost;
        this.onLike = onLike;
        this.onShare = onShare;
        this.onMore = onMore;
        this.header = header;
        this.footer = footer;
        this.modifier = modifier;
        this.depth = depth;
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return BsTimelineFragmentScreenKt.BodyArea2(this.post, this.profile, this.postView, this.accountId, this.theme, this.fontSize, this.onReply, this.onRepost, this.onLike, this.onShare, this.onMore, this.header, this.footer, this.modifier, this.depth, this.index, (Composer) obj, (Integer) obj2);
    }
}
