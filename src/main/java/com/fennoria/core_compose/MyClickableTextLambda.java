/*
 * Captures fourteen values and, when invoked with two arguments, forwards them with arg1 cast to
 * m_2 and arg2 to Integer to the static MyClickableTextKt.invokeMyClickableText, returning its
 * result. Unlike the TPComposeUtil lambdas, it holds no helper instance; the target is called
 * without a receiver.
 */
package com.fennoria.core_compose;

import P0.P_2;
import P0.d_2;

import V.m_2;

import h0.i_2;

import hb.l_2;
import hb.p_2;
import hb.q_2;

import java.util.Map;

public final class MyClickableTextLambda implements p_2 {
	/**
	 * Here l_2 is the imported hb.l_2 used for onClick, so colors is spelled B.l_2 in full.
	 * linkColors is a raw Map, so its key and value types are not checked at compile time.
	 */
	public MyClickableTextLambda(d_2 state, i_2 modifier, P_2 textStyle, boolean enabled, int maxLines, int minLines, l_2 onClick, q_2 onLongClick, q_2 onUrlClick, Map linkColors, B.l_2 colors, int width, int height, int padding) {
		this.state = state;
		this.modifier = modifier;
		this.textStyle = textStyle;
		this.enabled = enabled;
		this.maxLines = maxLines;
		this.minLines = minLines;
		this.onClick = onClick;
		this.onLongClick = onLongClick;
		this.onUrlClick = onUrlClick;
		this.linkColors = linkColors;
		this.colors = colors;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	@Override
	public final Object invoke(Object arg1, Object arg2) {
		return MyClickableTextKt.invokeMyClickableText(this.state, this.modifier, this.textStyle, this.enabled, this.maxLines, this.minLines, this.onClick, this.onLongClick, this.onUrlClick, this.linkColors, this.colors, this.width, this.height, this.padding, (m_2) arg1, (Integer) arg2);
	}

	public final d_2 state;
	public final i_2 modifier;
	public final P_2 textStyle;
	public final boolean enabled;
	public final int maxLines;
	public final int minLines;
	public final l_2 onClick;
	public final q_2 onLongClick;
	public final q_2 onUrlClick;
	public final Map linkColors;
	public final B.l_2 colors;
	public final int width;
	public final int height;
	public final int padding;
}
