package com.fennoria.core_fediverse;

public final class R {
	private R() {}

	public static final class id {
		public static int decoration_image_loading_state=
0x7f0a014a;

		private id() {}
	}
}
