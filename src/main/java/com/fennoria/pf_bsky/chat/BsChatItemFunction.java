/*
 * Captures a list state, an item content lambda and three callbacks. On each three-argument
 * invocation it forwards them, together with that call's Integer, g_2 and r_2 arguments, to
 * BsChatFragmentScreenKt.onBodyAnnotationClick and returns the result.
 */
package com.fennoria.pf_bsky.chat;

import P0.d_2;

import b1.r_2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import n0.g_2;

public final class BsChatItemFunction implements Function3 {
    public final d_2 listState;
    public final Function2 itemContent;
    public final Function1 onClick;
    public final Function1 onLongClick;
    public final Function1 onDismiss;

    public BsChatItemFunction(d_2 listState, Function2 itemContent, Function1 onClick, Function1 onLongClick, Function1 onDismiss) {
        this.listState = listState;
        this.itemContent = itemContent;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.onDismiss = onDismiss;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return BsChatFragmentScreenKt.onBodyAnnotationClick(this.listState, this.itemContent, this.onClick, this.onLongClick, this.onDismiss, (Integer) obj, (g_2) obj2, (r_2) obj3);
    }
}
