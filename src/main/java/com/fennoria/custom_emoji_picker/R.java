package com.fennoria.custom_emoji_picker;

public final class R {
	private R() {}

	public static final class dimen {
		public static int previewSize=
0x7f070369;

		private dimen() {}
	}

	public static final class drawable {
		public static int baseline_blank_24=
0x7f080088;
		public static int baseline_check_24=
0x7f080089;
		public static int baseline_format_size_24=
0x7f08008b;
		public static int baseline_history_24=
0x7f08008c;
		public static int baseline_new_releases_24=
0x7f08008e;
		public static int baseline_refresh_24=
0x7f08008f;
		public static int custom_tab_indicator=
0x7f0800b6;
		public static int custom_tab_indicator_divider=
0x7f0800b7;
		public static int custom_tab_indicator_selected=
0x7f0800b8;
		public static int custom_tab_indicator_selected_focused=
0x7f0800b9;
		public static int custom_tab_indicator_selected_pressed=
0x7f0800ba;
		public static int custom_tab_indicator_unselected=
0x7f0800bb;
		public static int custom_tab_indicator_unselected_focused=
0x7f0800bc;
		public static int custom_tab_indicator_unselected_pressed=
0x7f0800bd;
		public static int emoji_picker_preview_frame=
0x7f0800c6;
		public static int ic_checkmark_holo_light=
0x7f08012d;
		public static int ic_menu_revert=
0x7f08013a;
		public static int twemoji_1f553_1=
0x7f0801c7;
		public static int twemoji_1f60e_1=
0x7f0801ca;

		private drawable() {}
	}

	public static final class id {
		public static int LinearLayoutForPreview=
0x7f0a0009;
		public static int TAG_EMOJI_SHORTCODE=
0x7f0a0013;
		public static int TAG_INDEX_IN_ITEM=
0x7f0a0014;
		public static int action_reload_custom_emoji_list=
0x7f0a006d;
		public static int animation_enabled=
0x7f0a009a;
		public static int category_name_text=
0x7f0a0103;
		public static int checkFab=
0x7f0a010c;
		public static int debugButton=
0x7f0a0142;
		public static int deck_edit_mode=
0x7f0a0147;
		public static int deck_edit_mode_button=
0x7f0a0148;
		public static int deleteImageButton=
0x7f0a014c;
		public static int emoji1=
0x7f0a017c;
		public static int emoji10=
0x7f0a017d;
		public static int emoji2=
0x7f0a017e;
		public static int emoji3=
0x7f0a017f;
		public static int emoji4=
0x7f0a0180;
		public static int emoji5=
0x7f0a0181;
		public static int emoji6=
0x7f0a0182;
		public static int emoji7=
0x7f0a0183;
		public static int emoji8=
0x7f0a0184;
		public static int emoji9=
0x7f0a0185;
		public static int emojiLine=
0x7f0a0186;
		public static int emoji_count_per_line=
0x7f0a0187;
		public static int emoji_size=
0x7f0a018c;
		public static int enable_ime_on_startup=
0x7f0a018e;
		public static int floatingEmojiImageView=
0x7f0a01e6;
		public static int image1=
0x7f0a0217;
		public static int image2=
0x7f0a0218;
		public static int image3=
0x7f0a0219;
		public static int image4=
0x7f0a021a;
		public static int image5=
0x7f0a021b;
		public static int image6=
0x7f0a021c;
		public static int image7=
0x7f0a021d;
		public static int image8=
0x7f0a021e;
		public static int imageView=
0x7f0a021f;
		public static int indicator=
0x7f0a0225;
		public static int list=
0x7f0a0247;
		public static int list_row_root=
0x7f0a024a;
		public static int my_list_divider=
0x7f0a02b9;
		public static int nextButton=
0x7f0a02d2;
		public static int one_tap_mode=
0x7f0a02e3;
		public static int overflow_options=
0x7f0a02f6;
		public static int pager=
0x7f0a02fa;
		public static int pinImageButton=
0x7f0a0322;
		public static int prevButton=
0x7f0a0336;
		public static int refresh=
0x7f0a034b;
		public static int search_edit=
0x7f0a0386;
		public static int text=
0x7f0a03f1;
		public static int toggle_category_button=
0x7f0a0418;
		public static int unicodeEmojiFab=
0x7f0a0439;
		public static int virtual_row=
0x7f0a0457;

		private id() {}
	}

	public static final class layout {
		public static int activity_custom_emoji_picker=
0x7f0d0024;
		public static int dialog_emoji_property=
0x7f0d005f;
		public static int fragment_custom_emoji_picker=
0x7f0d0077;
		public static int list_row_custom_emoji_picker=
0x7f0d0093;

		private layout() {}
	}

	public static final class menu {
		public static int menu_custom_emoji_picker=
0x7f0f0001;

		private menu() {}
	}

	public static final class style {
		public static int CustomTabPageIndicator=
0x7f140139;
		public static int CustomTabPageIndicator_Text=
0x7f14013a;
		public static int Theme_CustomEmojiPickerActivityTheme=
0x7f1402a5;
		public static int myPreviewImage=
0x7f1404f0;
		public static int rowImage=
0x7f1404f1;

		private style() {}
	}
}
