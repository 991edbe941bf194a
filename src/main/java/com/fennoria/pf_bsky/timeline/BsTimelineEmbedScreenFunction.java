/*
 * Bundles an embed view, an image list, a theme, a width and height, six callbacks and two ints.
 * When invoked with a Composer and an Integer, it forwards every captured value in constructor
 * order to BsTimelineFragmentScreenKt.mediaArea. The fields are final, so repeated invocations
 * render from the same arguments.
 */
package com.fennoria.pf_bsky.timeline;

import androidx.compose.runtime.Composer;

import com.fennoria.domain.Theme;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.List;

import work.socialhub.kbsky.model.app.bsky.embed.EmbedViewUnion;

public final class BsTimelineEmbedScreenFunction implements Function2 {
    public final EmbedViewUnion embed;
    /**
     * A raw List, so its element type is not checked here; the constructor's caller must supply
     * whatever mediaArea expects.
     */
    public final List images;
    public final Theme theme;
    public final float width;
    public final float height;
    public final Function1 onImageClick;
    public final Function1 onVideoClick;
    public final Function0 onDismiss;
    public final Function0 onRetry;
    public final Function1 onLinkClick;
    public final Function1 onQuote;
    public final int position;
    public final int total;

    public BsTimelineEmbedScreenFunction(EmbedViewUnion embed, List images, Theme theme, float width, float height, Function1 onImageClick, Function1 onVideoClick, Function0 onDismiss, Function0 onRetry, Function1 onLinkClick, Function1 onQuote, int position, int total) {
        this.embed = embed;
        this.images = images;
        this.theme = theme;
        this.width = width;
        this.height = height;
        this.onImageClick = onImageClick;
        this.onVideoClick = onVideoClick;
        this.onDismiss = onDismiss;
        this.onRetry = onRetry;
        this.onLinkClick = onLinkClick;
        this.onQuote = onQuote;
        this.position = position;
        this.total = total;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return BsTimelineFragmentScreenKt.mediaArea(this.embed, this.images, this.theme, this.width, this.height, this.onImageClick, this.onVideoClick, this.onDismiss, this.onRetry, this.onLinkClick, this.onQuote, this.position, this.total, (Composer) obj, (Integer) obj2);
    }
}
