/*
 * Builds a new Android QuoteSpan from a stripe color, stripe width and gap width on every call.
 */
package com.fennoria.core_fediverse;

import android.text.style.QuoteSpan;

public final class QuoteSpanFactory {
	public static QuoteSpan newQuoteSpan(int color, int stripeWidth, int gapWidth) {
		return new QuoteSpan(color, stripeWidth, gapWidth);
	}
}
