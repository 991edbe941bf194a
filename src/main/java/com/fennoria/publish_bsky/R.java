package com.fennoria.publish_bsky;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_bluesky_post_compose = 0x7f0d0021;

    private layout() {}
  }

  public static final class id {
    public static int root = 0x7f0a035b;
    public static int ToolbarLinearLayout1 = 0x7f0a0019;
    public static int ToolbarLinearLayout2 = 0x7f0a001a;
    public static int language_button = 0x7f0a0237;
    public static int local_only_button = 0x7f0a024f;
    public static int mush_button_top = 0x7f0a02b2;
    public static int submit_button_top = 0x7f0a03d7;
    public static int LinearLayoutForPicture = 0x7f0a0008;
    public static int picture1_image_view_wrapper = 0x7f0a0316;
    public static int picture1_image_view = 0x7f0a0314;
    public static int picture1_image_view_video_mark = 0x7f0a0315;
    public static int picture2_image_view_wrapper = 0x7f0a0319;
    public static int picture2_image_view = 0x7f0a0317;
    public static int picture2_image_view_video_mark = 0x7f0a0318;
    public static int picture3_image_view_wrapper = 0x7f0a031c;
    public static int picture3_image_view = 0x7f0a031a;
    public static int picture3_image_view_video_mark = 0x7f0a031b;
    public static int picture4_image_view_wrapper = 0x7f0a031f;
    public static int picture4_image_view = 0x7f0a031d;
    public static int picture4_image_view_video_mark = 0x7f0a031e;
    public static int MainLinearLayout = 0x7f0a000b;
    public static int body_edit = 0x7f0a00c4;
    public static int quote_compose_view = 0x7f0a0344;
    public static int drafts_button = 0x7f0a0162;
    public static int sensitive_button = 0x7f0a0398;
    public static int reply_area_toggle_button = 0x7f0a0351;
    public static int visibility_button = 0x7f0a0458;
    public static int screen_name_select_button = 0x7f0a0373;
    public static int hashtag_button = 0x7f0a0203;
    public static int toolbar1 = 0x7f0a041a;
    public static int threadgateButton = 0x7f0a0409;
    public static int postgateButton = 0x7f0a0331;
    public static int picture_select_button = 0x7f0a0320;

    private id() {}
  }
}
