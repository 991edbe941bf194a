/*
 * Color labels that mark users across the app: a fixed set of colored boxes, each holding the
 * users (per instance) the user put in it. A user is in at most one box. The box order shown in
 * menus is the user's, kept by order.
 */
package com.fennoria.domain

object ColorLabel {
    /**
     * Marks "no label". A label color equal to it would be unreadable, so the black label uses
     * COLOR_BLACK_01 rather than COLOR_BLACK_00.
     */
    val LABEL_COLOR_NONE: TPColor = TPColor.COLOR_BLACK_00

    /**
     * The menu color used for label actions on users without a label.
     */
    val LABEL_COLOR_DEFAULT: TPColor = TPColor.ICON_DEFAULT_COLOR

    /**
     * Boxes in their canonical order; a box's id is its index here.
     */
    val allColorBoxes: Array<ColorBox> = arrayOf(
        TPColor.COLOR_WHITE_FF to DomainResources.string.color_name_white1,
        TPColor.COLOR_WHITE_A0 to DomainResources.string.color_name_white2,
        TPColor.COLOR_BLACK_01 to DomainResources.string.color_name_black1,
        TPColor.COLOR_BLACK_20 to DomainResources.string.color_name_black2,
        TPColor.COLOR_RED1 to DomainResources.string.color_name_red,
        TPColor.COLOR_ORANGE to DomainResources.string.color_name_orange,
        TPColor.COLOR_YELLOW to DomainResources.string.color_name_yellow,
        TPColor.COLOR_LIGHTGREEN to DomainResources.string.color_name_lightgreen,
        TPColor.COLOR_GREEN to DomainResources.string.color_name_green,
        TPColor.COLOR_SKYBLUE to DomainResources.string.color_name_skyblue,
        TPColor.COLOR_BLUE to DomainResources.string.color_name_blue,
        TPColor.COLOR_PURPLE1 to DomainResources.string.color_name_purple,
        TPColor.COLOR_PINK to DomainResources.string.color_name_pink,
        TPColor.COLOR_DEEP_PINK to DomainResources.string.color_name_deeppink,
        TPColor.COLOR_LIME to DomainResources.string.color_name_lime,
        TPColor.COLOR_INDIGO to DomainResources.string.color_name_indigo,
        TPColor.COLOR_DEEP_ORANGE to DomainResources.string.color_name_deeporange,
        TPColor.COLOR_BROWN to DomainResources.string.color_name_brown,
    ).mapIndexed { index, (color, nameId) ->
        ColorBox(ColorBoxId(index.toLong()), color, nameId)
    }.toTypedArray()

    val order = ColorLabelOrder(allColorBoxes.size)

    @get:JvmName("allOrderedColorBoxesValue")
    val allOrderedColorBoxes: Array<ColorBox>
        get() = order.ordered(allColorBoxes)

    fun getAllOrderedColorBoxes(): Array<ColorBox> = allOrderedColorBoxes

    /**
     * The color of the user's label, or LABEL_COLOR_NONE.
     */
    fun getUserColor(instanceName: InstanceName, userId: String): TPColor {
        return findBox(instanceName, userId)?.color ?: LABEL_COLOR_NONE
    }

    fun getUserColorOrDefaultMenuColor(instanceName: InstanceName, userId: String, defaultColor: TPColor): TPColor {
        return getUserColor(instanceName, userId).or(defaultColor)
    }

    /**
     * Moves the user into the given box, out of any other.
     */
    fun setUserColor(instanceName: InstanceName, userId: String, colorBoxId: ColorBoxId) {
        removeUserColor(instanceName, userId)
        allColorBoxes.firstOrNull { it.colorBoxId == colorBoxId }
            ?.getUserSetOf(instanceName)
            ?.add(userId)
    }

    fun removeUserColor(instanceName: InstanceName, userId: String) {
        allColorBoxes.forEach { it.userSets[instanceName]?.remove(userId) }
    }

    private fun findBox(instanceName: InstanceName, userId: String): ColorBox? {
        return allColorBoxes.firstOrNull { it.userSets[instanceName]?.contains(userId) == true }
    }
}
