/*
 * Groups the gallery module's integer resource ids by kind: two colors, eleven view ids and five
 * layouts. The module's binding classes use every view id and layout here: they inflate the
 * layouts and look the views up by id.
 */
package com.fennoria.gallery;

/**
 * Resource ids of the gallery module.
 */
public final class GalleryResources {
    private GalleryResources() {}

    public static final class color {
        public static int my_primary_material_dark = 2131100670;

        public static int my_primary_material_light = 2131100671;

        private color() {}
    }

    /**
     * Two bindings read imageView, the picker item and the folder list row, so changing it affects
     * both layouts.
     */
    public static final class id {
        public static int LinearLayout01 = 2131361798;

        public static int cancel_button = 2131362048;

        public static int checkMark = 2131362061;

        public static int folder_name = 2131362280;

        public static int imageView = 2131362335;

        public static int mainContent = 2131362393;

        public static int myGridView = 2131362487;

        public static int my_list_divider = 2131362489;

        public static int ok_button = 2131362527;

        public static int photo_count = 2131362569;

        public static int toolbar1 = 2131362842;

        private id() {}
    }

    /**
     * Exactly one binding class inflates each of these layout ids.
     */
    public static final class layout {
        public static int activity_gallery_image_picker = 2131558437;

        public static int fragment_gallery_folder_picker = 2131558520;

        public static int fragment_gallery_image_picker = 2131558521;

        public static int gallery_image_picker_item = 2131558535;

        public static int list_row_gallery_folder_picker = 2131558549;

        private layout() {}
    }
}
