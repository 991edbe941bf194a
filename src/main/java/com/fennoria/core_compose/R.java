package com.fennoria.core_compose;

public final class R {
	private R() {}

	public static final class style extends com.fennoria.R.style {
		public static int CustomDialogFragment=
0x7f140135;
		public static int CustomDialogFragmentDark=
0x7f140136;

		private style() {}
	}

	// The module's other resources are the app's, read through the one id table.
	public static final class string extends com.fennoria.R.string {
		private string() {}
	}

	public static final class drawable extends com.fennoria.R.drawable {
		private drawable() {}
	}
}
