// Stand-in for iconic-droid's FontAwesomeIcon, written from the app's calls: the glyphs the app
// names, each shown as the first letter of its name.
package com.atermenji.android.iconicdroid.icon;

public enum FontAwesomeIcon implements Icon {
    CHEVRON_DOWN, CHEVRON_UP, FONT, REFRESH, RESIZE_FULL, TEXT_HEIGHT, TEXT_WIDTH;

    @Override
    public char getIconUtfValue() {
        return name().charAt(0);
    }
}
