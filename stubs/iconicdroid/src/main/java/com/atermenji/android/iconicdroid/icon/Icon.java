// Stand-in for iconic-droid's Icon, written from the app's calls: one glyph of an icon font.
package com.atermenji.android.iconicdroid.icon;

public interface Icon {
    /** The character the drawable shows for this icon. */
    char getIconUtfValue();
}
