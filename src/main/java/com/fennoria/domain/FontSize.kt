/*
 * Text sizes of the timeline lists, scaled by the font size setting (a percentage chosen from
 * fontSizeList). load applies a new percentage; the sizes are in sp and composeFontScale is the
 * same percentage as a factor for Compose text.
 */
package com.fennoria.domain

object FontSize {
    private const val BASE_LIST_TITLE_SIZE = 14f
    private const val BASE_LIST_DATE_SIZE = 11f

    /**
     * The percentages the setting offers, smallest first, with 100 in the middle.
     */
    @JvmStatic
    val fontSizeList = intArrayOf(60, 70, 80, 90, 100, 110, 120, 130, 140)

    @get:JvmName("listTitleSizeValue")
    var listTitleSize = BASE_LIST_TITLE_SIZE
        private set

    fun getListTitleSize(): Float = listTitleSize

    var listDateSize = BASE_LIST_DATE_SIZE
        private set

    @get:JvmName("composeFontScaleValue")
    var composeFontScale = 1f
        private set

    fun getComposeFontScale(): Float = composeFontScale

    @JvmStatic
    fun load(fontSizePercent: Int) {
        composeFontScale = fontSizePercent / 100f
        listTitleSize = BASE_LIST_TITLE_SIZE * composeFontScale
        listDateSize = BASE_LIST_DATE_SIZE * composeFontScale
    }
}
