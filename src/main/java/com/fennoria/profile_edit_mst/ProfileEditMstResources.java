/*
 * Groups the integer resource ids for the Mst profile edit screen into nested id, layout and menu
 * classes, read by the Mst binding classes to inflate layouts and find views. No class here can be
 * instantiated.
 */
package com.fennoria.profile_edit_mst;

public final class ProfileEditMstResources {
  private ProfileEditMstResources() {}

  /**
   * View ids. The Mst screen binding and fields row binding both look views up by these values, so
   * a value missing from the inflated layout makes bind throw.
   */
  public static final class id {
    public static int LinearLayout01 = 2131361798;

    public static int LinearLayout02 = 2131361799;

    public static int ScrollView01 = 2131361810;

    public static int banner_image_button = 2131361970;

    public static int banner_image_view = 2131361971;

    public static int description_edit = 2131362128;

    public static int description_text = 2131362129;

    public static int emoji_picker_button = 2131362187;

    public static int fieldsTable = 2131362259;

    public static int fieldsText = 2131362260;

    public static int menu_emoji_picker = 2131362437;

    public static int nameEditText = 2131362493;

    public static int name_edit = 2131362496;

    public static int saveButton = 2131362666;

    public static int screen_name_text = 2131362676;

    public static int usericon_image_view = 2131362885;

    public static int valueEditText = 2131362886;

    private id() {}
  }

  /**
   * Layout ids handed to LayoutInflater.inflate by the two Mst binding classes.
   */
  public static final class layout {
    public static int activity_mst_profile_edit = 2131558451;

    public static int activity_mst_profile_edit_profile_fields_table_row = 2131558452;

    private layout() {}
  }

  public static final class menu {
    public static int mst_profile_edit_activity_menu = 2131689476;

    private menu() {}
  }
}
