/*
 * Captures ten values at construction and, when invoked with two arguments, forwards them with the
 * arguments cast to m_2 and Integer to TPComposeUtil.invokeColorLabelColumn, returning that result
 * unchanged.
 */
package com.fennoria.core_compose;

import V.m_2;

import com.fennoria.domain.TPColor;
import com.fennoria.domain.Theme;

import h0.i_2;

import hb.p_2;
import hb.q_2;

public final class ColorLabelColumnLambda implements p_2 {
	/**
	 * color and backgroundColor are both TPColor and sit apart in the argument list, so swapping
	 * them compiles silently; the same holds for leading and trailing, both i_2.
	 */
	public ColorLabelColumnLambda(TPComposeUtil util, TPColor color, Theme theme, TPColor backgroundColor, int count, i_2 leading, i_2 trailing, q_2 onClick, int width, int height) {
		this.util = util;
		this.color = color;
		this.theme = theme;
		this.backgroundColor = backgroundColor;
		this.count = count;
		this.leading = leading;
		this.trailing = trailing;
		this.onClick = onClick;
		this.width = width;
		this.height = height;
	}

	@Override
	public final Object invoke(Object arg1, Object arg2) {
		return TPComposeUtil.invokeColorLabelColumn(this.util, this.color, this.theme, this.backgroundColor, this.count, this.leading, this.trailing, this.onClick, this.width, this.height, (m_2) arg1, (Integer) arg2);
	}

	public final TPComposeUtil util;
	public final TPColor color;
	public final Theme theme;
	public final TPColor backgroundColor;
	public final int count;
	public final i_2 leading;
	public final i_2 trailing;
	public final q_2 onClick;
	public final int width;
	public final int height;
}
