package com.fennoria.core_compose;

public final class R {
	private R() {}

	public static final class style {
		public static int CustomDialogFragment=
0x7f140135;
		public static int CustomDialogFragmentDark=
0x7f140136;

		private style() {}
	}
}
