package com.fennoria.profile_edit_tw;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_profile_edit = 0x7f0d0037;

    private layout() {}
  }

  public static final class id {
    public static int ScrollView01 = 0x7f0a0012;
    public static int LinearLayout01 = 0x7f0a0006;
    public static int banner_image_view = 0x7f0a00b3;
    public static int banner_image_button = 0x7f0a00b2;
    public static int usericon_image_view = 0x7f0a0445;
    public static int screen_name_text = 0x7f0a0374;
    public static int name_edit = 0x7f0a02c0;
    public static int description_text = 0x7f0a0151;
    public static int description_edit = 0x7f0a0150;
    public static int location_edit = 0x7f0a0251;
    public static int url_edit = 0x7f0a043f;
    public static int saveButton = 0x7f0a036a;

    private id() {}
  }
}
