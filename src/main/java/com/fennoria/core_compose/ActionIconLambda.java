/*
 * Captures fourteen values at construction and, when invoked with two arguments, passes them all
 * plus those arguments to TPComposeUtil.invokeActionIcon, returning its result as is. The fields
 * are final, so every invocation forwards the same captured values.
 */
package com.fennoria.core_compose;

import V.m_2;

import com.fennoria.domain.IconWithColor;
import com.fennoria.domain.Theme;

import hb.a_2;
import hb.p_2;

public final class ActionIconLambda implements p_2 {
	public ActionIconLambda(TPComposeUtil util, float alpha, boolean enabled, Theme theme, String title, String subtitle, IconWithColor icon, a_2 onClick, a_2 onLongClick, a_2 onDismiss, a_2 onConfirm, int width, int height, int padding) {
		this.util = util;
		this.alpha = alpha;
		this.enabled = enabled;
		this.theme = theme;
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.onClick = onClick;
		this.onLongClick = onLongClick;
		this.onDismiss = onDismiss;
		this.onConfirm = onConfirm;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	@Override
	public final Object invoke(Object arg1, Object arg2) {
		// arg1 must be an m_2 and arg2 an Integer; another type throws ClassCastException before
		// the helper runs, while a null arg2 passes the cast as null.
		return TPComposeUtil.invokeActionIcon(this.util, this.alpha, this.enabled, this.theme, this.title, this.subtitle, this.icon, this.onClick, this.onLongClick, this.onDismiss, this.onConfirm, this.width, this.height, this.padding, (m_2) arg1, (Integer) arg2);
	}

	public final TPComposeUtil util;
	public final float alpha;
	public final boolean enabled;
	public final Theme theme;
	public final String title;
	public final String subtitle;
	public final IconWithColor icon;
	public final a_2 onClick;
	public final a_2 onLongClick;
	public final a_2 onDismiss;
	public final a_2 onConfirm;
	public final int width;
	public final int height;
	public final int padding;
}
