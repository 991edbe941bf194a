/*
 * Captures eighteen values at construction and, on each two-argument invoke, forwards them with
 * the cast arguments to TPComposeUtil.invokeCustomTextField and returns its result unchanged.
 * Because every field is final, repeated invocations see the same title, subtitle, callbacks and
 * sizes; new values need a new instance.
 */
package com.fennoria.core_compose;

import B.l_2;

import I.y_2;
import I.z_2;

import P0.P_2;

import V.m_2;

import V0.d0_2;

import h0.i_2;

import hb.p_2;

public final class CustomTextFieldLambda implements p_2 {
	/**
	 * title and subtitle are both String and adjacent, as are width, height and padding as int, so
	 * an argument swap compiles without notice. onClick is hb.l_2, not the imported B.l_2 used for
	 * shape.
	 */
	public CustomTextFieldLambda(TPComposeUtil util, String title, String subtitle, boolean enabled, boolean visible, d0_2 style, l_2 shape, boolean selected, z_2 colors, y_2 typography, p_2 leadingContent, p_2 trailingContent, hb.l_2 onClick, i_2 modifier, P_2 textStyle, int width, int height, int padding) {
		this.util = util;
		this.title = title;
		this.subtitle = subtitle;
		this.enabled = enabled;
		this.visible = visible;
		this.style = style;
		this.shape = shape;
		this.selected = selected;
		this.colors = colors;
		this.typography = typography;
		this.leadingContent = leadingContent;
		this.trailingContent = trailingContent;
		this.onClick = onClick;
		this.modifier = modifier;
		this.textStyle = textStyle;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	@Override
	public final Object invoke(Object arg1, Object arg2) {
		// Only the two invoke arguments change between calls; everything else comes from the
		// fields set in the constructor.
		return TPComposeUtil.invokeCustomTextField(this.util, this.title, this.subtitle, this.enabled, this.visible, this.style, this.shape, this.selected, this.colors, this.typography, this.leadingContent, this.trailingContent, this.onClick, this.modifier, this.textStyle, this.width, this.height, this.padding, (m_2) arg1, (Integer) arg2);
	}

	public final TPComposeUtil util;
	public final String title;
	public final String subtitle;
	public final boolean enabled;
	public final boolean visible;
	public final d0_2 style;
	public final l_2 shape;
	public final boolean selected;
	public final z_2 colors;
	public final y_2 typography;
	public final p_2 leadingContent;
	public final p_2 trailingContent;
	public final hb.l_2 onClick;
	public final i_2 modifier;
	public final P_2 textStyle;
	public final int width;
	public final int height;
	public final int padding;
}
