/*
 * Holds the shared ARGB color that icon drawables fall back to.
 */
package com.fennoria.domain;

public class IconColor {
    /**
     * アイコンのデフォルトカラー(#909090)
     * */
    public static final int ICON_DEFAULT_COLOR = 0xff909090;
}
