/*
 * Holds the thirteen values a chat body composable needs. When invoked with a Composer and an
 * Integer, it passes all of them through to BsChatFragmentScreenKt.restartChatBodyText and returns
 * that call's result. The fields are final and set once in the constructor, so every invocation
 * reuses the same captured arguments; only the Composer and the Integer change per call.
 */
package com.fennoria.pf_bsky.chat;

import B.l_2;

import P0.d_2;

import androidx.compose.runtime.Composer;

import com.fennoria.domain.Theme;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class BsChatScreenFunction implements Function2 {
    public final d_2 layoutState;
    public final float fontSize;
    public final Theme theme;
    public final Function1 onBack;
    public final Function1 onSend;
    public final Function1 onRetry;
    public final Function1 onSelect;
    public final Function1 onDismiss;
    public final Function2 header;
    public final Function2 footer;
    public final l_2 modifier;
    public final int maxLines;
    public final int spacing;

    public BsChatScreenFunction(d_2 layoutState, float fontSize, Theme theme, Function1 onBack, Function1 onSend, Function1 onRetry, Function1 onSelect, Function1 onDismiss, Function2 header, Function2 footer, l_2 modifier, int maxLines, int spacing) {
        this.layoutState = layoutState;
        this.fontSize = fontSize;
        this.theme = theme;
        this.onBack = onBack;
        this.onSend = onSend;
        this.onRetry = onRetry;
        this.onSelect = onSelect;
        this.onDismiss = onDismiss;
        this.header = header;
        this.footer = footer;
        this.modifier = modifier;
        this.maxLines = maxLines;
        this.spacing = spacing;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return BsChatFragmentScreenKt.restartChatBodyText(this.layoutState, this.fontSize, this.theme, this.onBack, this.onSend, this.onRetry, this.onSelect, this.onDismiss, this.header, this.footer, this.modifier, this.maxLines, this.spacing, (Composer) obj, (Integer) obj2);
    }
}
