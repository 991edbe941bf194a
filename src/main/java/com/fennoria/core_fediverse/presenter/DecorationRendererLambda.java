/*
 * Captures a renderer, a decorations list, an AvatarDecoration, a Drawable and a size; each
 * two-argument invoke passes them, with arg1 cast to g_2 and arg2 to Drawable, to
 * DecorationRenderer.onDecorationLoaded and returns its result.
 */
package com.fennoria.core_fediverse.presenter;

import android.graphics.drawable.Drawable;

import hb.p_2;

import java.util.ArrayList;

import m4.g_2;

import misskey4j.entity.AvatarDecoration;

public final class DecorationRendererLambda implements p_2 {
	public DecorationRendererLambda(DecorationRenderer renderer, ArrayList decorations, AvatarDecoration avatarDecoration, Drawable drawable, int size) {
		this.renderer = renderer;
		// The raw ArrayList is stored by reference, not copied.
		this.decorations = decorations;
		this.avatarDecoration = avatarDecoration;
		this.drawable = drawable;
		this.size = size;
	}

	@Override
	public final Object invoke(Object arg1, Object arg2) {
		return DecorationRenderer.onDecorationLoaded(this.renderer, this.decorations, this.avatarDecoration, this.drawable, this.size, (g_2) arg1, (Drawable) arg2);
	}

	public final DecorationRenderer renderer;
	public final ArrayList decorations;
	public final AvatarDecoration avatarDecoration;
	public final Drawable drawable;
	public final int size;
}
