package com.fennoria.core_tw;

public final class R {
	private R() {}
}
