// Stand-in for iconic-droid's FontAwesomeIcon, written from the app's calls: the glyphs the app
// names, each shown as the first letter of its name.
package com.atermenji.android.iconicdroid.icon;

public enum FontAwesomeIcon implements Icon {
    FONT, REFRESH;

    @Override
    public char getIconUtfValue() {
        return name().charAt(0);
    }
}
