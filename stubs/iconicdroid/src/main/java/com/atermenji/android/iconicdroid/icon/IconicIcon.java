// Stand-in for iconic-droid's IconicIcon, written from the app's calls: the glyphs the app names,
// each shown as the first letter of its name (no icon font ships here).
package com.atermenji.android.iconicdroid.icon;

public enum IconicIcon implements Icon {
    AT, CHECK, CHECK_EMPTY, COMMENT;

    @Override
    public char getIconUtfValue() {
        return name().charAt(0);
    }
}
