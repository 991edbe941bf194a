/*
 * Shows a dialog for choosing a TPColor and reports the choice through a callback.
 * showColorSelectMenu is the entry point: it reads the stored useMaterialPicker flag from pref and
 * opens either the classic list of SELECTABLE_COLORS or the Material palette list. Each dialog has
 * a negative button that flips the flag, saves it and opens the other style. Choosing a Material
 * family that has several shades opens a second shade dialog; picking a shade there closes the
 * family dialog as well. Both styles also offer an AmbilWarnaDialog free picker, and every path
 * ends by calling the caller's listener with the chosen color.
 */
package com.fennoria.core.ui

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.text.SpannableStringBuilder
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.common.R as CommonResources
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.R as DomainResources
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.util.appendWith
import com.fennoria.common.util.ConfigValue
import jp.quasatro.util.loadBooleanValue
import jp.quasatro.util.saveBooleanValue
import yuku.ambilwarna.AmbilWarnaDialog

/**
 * currentColor is the color marked with a check icon or "✓" in every list, and it is the start
 * value of the free picker; a null title leaves every dialog untitled.
 */
class ColorSelector(private val activity: Activity, private val currentColor: TPColor, private val title: String?) {
    /**
     * Shared preferences store that holds the picker-style flag between calls; it is read before
     * each showColorSelectMenu branch and written when the style is toggled.
     */
    val pref: SharedPreferences

    /**
     * Starts as true under the key "UseMaterialPicker", so the Material list is the default until
     * a stored value says otherwise.
     */
    private val useMaterialPicker = ConfigValue(true, "UseMaterialPicker")

    init {
        this.pref = PrefUtil.getSharedPreferences()
    }

    /**
     * Builds the classic dialog: one row per entry of TPColor.SELECTABLE_COLORS, then a
     * free-picker row, a cancel button and a button that switches to the Material style.
     */
    private fun showClassicColorSelectMenu(onColorSelectedListener: (TPColor) -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(this.activity)

        if (this.title != null) {
            builder.setTitle(this.title)
        }

        // Names are indexed in parallel with SELECTABLE_COLORS, so the string array must have at
        // least as many entries as that list, or names[i] throws.
        val names = this.activity.resources.getStringArray(DomainResources.array.color_names)
        val colors = TPColor.SELECTABLE_COLORS

        for (i in colors.indices) {
            val color = colors[i]
            // The row equal to currentColor gets the check icon and its name gains " [CURRENT]";
            // for example, "Blue" becomes "Blue [CURRENT]". Every other row gets the STOP icon and
            // the plain name.
            val (resId, name) = (
                if (color == this.currentColor) {
                    Pair(TPIcons.checkIcon, names[i] + " [CURRENT]")
                } else {
                    Pair(EntypoIcon.STOP, names[i])
                }
            )

            builder
                .addMenu(MenuIcon(resId, color), name, {
                    onColorSelectedListener(color)
                })
                .setLeftColorLabel(color.or(TPColor(color.value + 1)))
        }

        // Free-picker row, tinted with currentColor so the user sees the starting value; it
        // reports through the same listener.
        builder.addMenu(
            MenuIcon(TPIcons.colorPickerIcon, this.currentColor),
            PublicResourceIds.string.other_color_with_color_picker
        ) {
            showColorPicker(this.activity, this.currentColor, onColorSelectedListener)
        }

        builder.setPositiveButton(CommonResources.string.common_cancel, null)
        // The flag is set before saving so that the editor writes the new value.
        // showColorSelectMenu then reloads the flag from pref, and apply updates the in-memory
        // preferences at once, so the reload sees true and opens the Material list.
        builder.setNegativeButton("Material Picker") {
            this@ColorSelector.useMaterialPicker.value = true

            val editor = this@ColorSelector.pref.edit()
            this@ColorSelector.useMaterialPicker.saveBooleanValue(editor)
            editor.apply()

            this@ColorSelector.showColorSelectMenu(onColorSelectedListener)
        }

        builder.create().show()
    }

    /**
     * Opens the AmbilWarna picker preset to color.value. OK wraps the picked int in a TPColor and
     * passes it to the listener; cancel does nothing, so the listener is not called.
     */
    private fun showColorPicker(activity: Activity, color: TPColor, onColorSelectedListener: (TPColor) -> Unit) {
        AmbilWarnaDialog(activity, color.value, object : AmbilWarnaDialog.OnAmbilWarnaListener {
            override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                onColorSelectedListener.invoke(TPColor(color))
            }

            override fun onCancel(dialog: AmbilWarnaDialog) {
            }
        }).show()
    }

    /**
     * Reloads the flag from pref on every call, so a style saved by a toggle button in any
     * ColorSelector applies here too.
     */
    fun showColorSelectMenu(onColorSelectedListener: (TPColor) -> Unit) {
        this.useMaterialPicker.loadBooleanValue(this.pref)
        if (this.useMaterialPicker.value) {
            // Passes an empty preSetting and an extraSetting that adds the "Classic Picker"
            // button. The button saves false and opens the classic menu directly, without going
            // back through this method.
            showMaterialColorSelectMenu({}, { builder ->
                builder.setNegativeButton("Classic Picker") {
                    this@ColorSelector.useMaterialPicker.value = false

                    val editor = this@ColorSelector.pref.edit()
                    this@ColorSelector.useMaterialPicker.saveBooleanValue(editor)
                    editor.apply()

                    this@ColorSelector.showClassicColorSelectMenu(onColorSelectedListener)
                }
            }, onColorSelectedListener)
        } else {
            showClassicColorSelectMenu(onColorSelectedListener)
        }
    }

    /**
     * Builds the Material family dialog. preSetting runs on the builder before any rows are added,
     * and extraSetting runs after the cancel button is set, so it can add or replace buttons. The
     * dialog is kept open until a handler dismisses it.
     */
    fun showMaterialColorSelectMenu(preSetting: (IconAlertDialogBuilder) -> Unit,
                                    extraSetting: (IconAlertDialogBuilder) -> Unit,
                                    onColorSelectedListener: (TPColor) -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(this.activity)

        if (this.title != null) {
            builder.setTitle(this.title)
        }

        // Captured by the row handlers but only assigned at the end from builder.show(). A handler
        // reads it at click time, when it has normally been set, and the null-safe calls cover the
        // earlier null.
        var dialog: IconAlertDialog? = null
        preSetting(builder)
        val items = materialColors
        for (entry in items) {
            val (resId, name) = (
                if (entry.colorValues.any { Color.parseColor(it.second) == this.currentColor.value }) {
                    Pair(TPIcons.checkIcon, entry.colorName)
                } else {
                    Pair(EntypoIcon.STOP, entry.colorName)
                }
            )

            // The swatch for a family is its "500" shade, or its first shade if it has none. Red
            // gives "#F44336"; Black has only "0" and falls back to "#000000". first() throws on
            // an empty list, and every shown entry has at least one shade.
            val color = TPColor(Color.parseColor(
                entry.colorValues.firstOrNull { it.first == "500" }?.second ?: entry.colorValues.first().second))

            builder
                .addMenu(
                    MenuIcon(resId, color),
                    SpannableStringBuilder().apply {
                        appendWith("$name\n").relativeSize(0.9f)

                        entry.colorValues.forEach {
                            val markColor = TPColor(Color.parseColor(it.second))
                            // "✓" marks the shade equal to currentColor and "■" marks the others,
                            // so the user can see which exact shade is in use.
                            val mark = if (markColor == this@ColorSelector.currentColor) "✓" else "■"
                            appendWith(mark).foregroundColor(markColor)
                        }
                    }) {
                    // Passes this selector and the captured dialog so the companion handler can
                    // open the shade menu and close this dialog.
                    onMaterialEntryClicked(entry, onColorSelectedListener, color, dialog, this)
                }
                .setLeftColorLabel(color.or(TPColor(color.value)))
        }

        builder.addMenu(
            MenuIcon(TPIcons.colorPickerIcon, this.currentColor),
            PublicResourceIds.string.other_color_with_color_picker
        ) {
            // Auto-close is off, so this dialog is dismissed by hand after the free picker opens;
            // otherwise the family list would stay on screen behind the picker.
            showColorPicker(this.activity, this.currentColor, onColorSelectedListener)
            dialog?.dismiss()
        }

        builder.setPositiveButton(CommonResources.string.common_cancel, null)

        extraSetting(builder)

        // the dialog is dismissed by the menu handlers themselves
        builder.setAutoCloseDialog(false)

        // Assigning here gives the row handlers above the dialog they dismiss.
        dialog = builder.show()
    }

    /**
     * Lists every shade of one family with its label and hex string, for example "Red 500
     * #F44336". A tap passes the parsed color to the listener; the caller's wrapper in
     * onMaterialEntryClicked also closes the family dialog.
     */
    private fun showMaterialColorShadeMenu(entry: MaterialColorEntry, onColorSelectedListener: (TPColor) -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(this.activity)

        if (this.title != null) {
            builder.setTitle(this.title)
        }

        val items = entry.colorValues
        for (i in items.indices) {
            val check = items[i]

            val color = TPColor(Color.parseColor(check.second))
            // Only a shade whose TPColor equals currentColor gets the check icon; the others get
            // STOP.
            val colorResId = if (color == this.currentColor) TPIcons.checkIcon else EntypoIcon.STOP
            builder
                .addMenu(
                    MenuIcon(colorResId, color),
                    SpannableStringBuilder().apply {
                        appendWith("${entry.colorName} ${check.first} ${check.second}").relativeSize(0.9f)
                    }) {
                    onColorSelectedListener(color)
                }
                .setLeftColorLabel(color.or(TPColor(color.value)))
        }

        builder.setPositiveButton(CommonResources.string.common_cancel, null)
        builder.create().show()
    }

    companion object {
        /**
         * Material palette families in display order, each a name plus ordered (label, hex) pairs.
         * Most families have 14 shades, Brown, Grey and Blue Grey have 10, and Black and White
         * have a single "0" shade.
         */
        private val materialColors: List<MaterialColorEntry>

        /**
         * Decides what a family tap does. A single-shade family (Black or White) reports its color
         * at once and closes the family dialog. Any other family opens the shade menu.
         */
        private fun onMaterialEntryClicked(entry: MaterialColorEntry, onColorSelectedListener: (TPColor) -> Unit,
                                           color: TPColor, dialog: IconAlertDialog?, selector: ColorSelector) {
            if (entry.colorValues.size == 1) {
                onColorSelectedListener(color)
                dialog?.dismiss()
            } else {
                // Wraps the listener so that choosing a shade also dismisses the family dialog;
                // cancelling the shade menu leaves the family dialog open.
                selector.showMaterialColorShadeMenu(entry, {
                    onColorSelectedListener(it)
                    dialog?.dismiss()
                })
            }
        }

        /**
         * Filled once when the companion is initialised. Each hex string is parsed with
         * Color.parseColor every time a menu is built, so a malformed entry would throw then, not
         * here.
         */
        init {
            materialColors = listOf(
                MaterialColorEntry("Red", listOf(
                    "50" to "#FFEBEE",
                    "100" to "#FFCDD2",
                    "200" to "#EF9A9A",
                    "300" to "#E57373",
                    "400" to "#EF5350",
                    "500" to "#F44336",
                    "600" to "#E53935",
                    "700" to "#D32F2F",
                    "800" to "#C62828",
                    "900" to "#B71C1C",
                    "A100" to "#FF8A80",
                    "A200" to "#FF5252",
                    "A400" to "#FF1744",
                    "A700" to "#D50000")),
                MaterialColorEntry("Pink", listOf(
                    "50" to "#FCE4EC",
                    "100" to "#F8BBD0",
                    "200" to "#F48FB1",
                    "300" to "#F06292",
                    "400" to "#EC407A",
                    "500" to "#E91E63",
                    "600" to "#D81B60",
                    "700" to "#C2185B",
                    "800" to "#AD1457",
                    "900" to "#880E4F",
                    "A100" to "#FF80AB",
                    "A200" to "#FF4081",
                    "A400" to "#F50057",
                    "A700" to "#C51162")),
                MaterialColorEntry("Purple", listOf(
                    "50" to "#F3E5F5",
                    "100" to "#E1BEE7",
                    "200" to "#CE93D8",
                    "300" to "#BA68C8",
                    "400" to "#AB47BC",
                    "500" to "#9C27B0",
                    "600" to "#8E24AA",
                    "700" to "#7B1FA2",
                    "800" to "#6A1B9A",
                    "900" to "#4A148C",
                    "A100" to "#EA80FC",
                    "A200" to "#E040FB",
                    "A400" to "#D500F9",
                    "A700" to "#AA00FF")),
                MaterialColorEntry("Deep Purple", listOf(
                    "50" to "#EDE7F6",
                    "100" to "#D1C4E9",
                    "200" to "#B39DDB",
                    "300" to "#9575CD",
                    "400" to "#7E57C2",
                    "500" to "#673AB7",
                    "600" to "#5E35B1",
                    "700" to "#512DA8",
                    "800" to "#4527A0",
                    "900" to "#311B92",
                    "A100" to "#B388FF",
                    "A200" to "#7C4DFF",
                    "A400" to "#651FFF",
                    "A700" to "#6200EA")),
                MaterialColorEntry("Indigo", listOf(
                    "50" to "#E8EAF6",
                    "100" to "#C5CAE9",
                    "200" to "#9FA8DA",
                    "300" to "#7986CB",
                    "400" to "#5C6BC0",
                    "500" to "#3F51B5",
                    "600" to "#3949AB",
                    "700" to "#303F9F",
                    "800" to "#283593",
                    "900" to "#1A237E",
                    "A100" to "#8C9EFF",
                    "A200" to "#536DFE",
                    "A400" to "#3D5AFE",
                    "A700" to "#304FFE")),
                MaterialColorEntry("Blue", listOf(
                    "50" to "#E3F2FD",
                    "100" to "#BBDEFB",
                    "200" to "#90CAF9",
                    "300" to "#64B5F6",
                    "400" to "#42A5F5",
                    "500" to "#2196F3",
                    "600" to "#1E88E5",
                    "700" to "#1976D2",
                    "800" to "#1565C0",
                    "900" to "#0D47A1",
                    "A100" to "#82B1FF",
                    "A200" to "#448AFF",
                    "A400" to "#2979FF",
                    "A700" to "#2962FF")),
                MaterialColorEntry("Light Blue", listOf(
                    "50" to "#E1F5FE",
                    "100" to "#B3E5FC",
                    "200" to "#81D4FA",
                    "300" to "#4FC3F7",
                    "400" to "#29B6F6",
                    "500" to "#03A9F4",
                    "600" to "#039BE5",
                    "700" to "#0288D1",
                    "800" to "#0277BD",
                    "900" to "#01579B",
                    "A100" to "#80D8FF",
                    "A200" to "#40C4FF",
                    "A400" to "#00B0FF",
                    "A700" to "#0091EA")),
                MaterialColorEntry("Cyan", listOf(
                    "50" to "#E0F7FA",
                    "100" to "#B2EBF2",
                    "200" to "#80DEEA",
                    "300" to "#4DD0E1",
                    "400" to "#26C6DA",
                    "500" to "#00BCD4",
                    "600" to "#00ACC1",
                    "700" to "#0097A7",
                    "800" to "#00838F",
                    "900" to "#006064",
                    "A100" to "#84FFFF",
                    "A200" to "#18FFFF",
                    "A400" to "#00E5FF",
                    "A700" to "#00B8D4")),
                MaterialColorEntry("Teal", listOf(
                    "50" to "#E0F2F1",
                    "100" to "#B2DFDB",
                    "200" to "#80CBC4",
                    "300" to "#4DB6AC",
                    "400" to "#26A69A",
                    "500" to "#009688",
                    "600" to "#00897B",
                    "700" to "#00796B",
                    "800" to "#00695C",
                    "900" to "#004D40",
                    "A100" to "#A7FFEB",
                    "A200" to "#64FFDA",
                    "A400" to "#1DE9B6",
                    "A700" to "#00BFA5")),
                MaterialColorEntry("Green", listOf(
                    "50" to "#E8F5E9",
                    "100" to "#C8E6C9",
                    "200" to "#A5D6A7",
                    "300" to "#81C784",
                    "400" to "#66BB6A",
                    "500" to "#4CAF50",
                    "600" to "#43A047",
                    "700" to "#388E3C",
                    "800" to "#2E7D32",
                    "900" to "#1B5E20",
                    "A100" to "#B9F6CA",
                    "A200" to "#69F0AE",
                    "A400" to "#00E676",
                    "A700" to "#00C853")),
                MaterialColorEntry("Light Green", listOf(
                    "50" to "#F1F8E9",
                    "100" to "#DCEDC8",
                    "200" to "#C5E1A5",
                    "300" to "#AED581",
                    "400" to "#9CCC65",
                    "500" to "#8BC34A",
                    "600" to "#7CB342",
                    "700" to "#689F38",
                    "800" to "#558B2F",
                    "900" to "#33691E",
                    "A100" to "#CCFF90",
                    "A200" to "#B2FF59",
                    "A400" to "#76FF03",
                    "A700" to "#64DD17")),
                MaterialColorEntry("Lime", listOf(
                    "50" to "#F9FBE7",
                    "100" to "#F0F4C3",
                    "200" to "#E6EE9C",
                    "300" to "#DCE775",
                    "400" to "#D4E157",
                    "500" to "#CDDC39",
                    "600" to "#C0CA33",
                    "700" to "#AFB42B",
                    "800" to "#9E9D24",
                    "900" to "#827717",
                    "A100" to "#F4FF81",
                    "A200" to "#EEFF41",
                    "A400" to "#C6FF00",
                    "A700" to "#AEEA00")),
                MaterialColorEntry("Yellow", listOf(
                    "50" to "#FFFDE7",
                    "100" to "#FFF9C4",
                    "200" to "#FFF59D",
                    "300" to "#FFF176",
                    "400" to "#FFEE58",
                    "500" to "#FFEB3B",
                    "600" to "#FDD835",
                    "700" to "#FBC02D",
                    "800" to "#F9A825",
                    "900" to "#F57F17",
                    "A100" to "#FFFF8D",
                    "A200" to "#FFFF00",
                    "A400" to "#FFEA00",
                    "A700" to "#FFD600")),
                MaterialColorEntry("Amber", listOf(
                    "50" to "#FFF8E1",
                    "100" to "#FFECB3",
                    "200" to "#FFE082",
                    "300" to "#FFD54F",
                    "400" to "#FFCA28",
                    "500" to "#FFC107",
                    "600" to "#FFB300",
                    "700" to "#FFA000",
                    "800" to "#FF8F00",
                    "900" to "#FF6F00",
                    "A100" to "#FFE57F",
                    "A200" to "#FFD740",
                    "A400" to "#FFC400",
                    "A700" to "#FFAB00")),
                MaterialColorEntry("Orange", listOf(
                    "50" to "#FFF3E0",
                    "100" to "#FFE0B2",
                    "200" to "#FFCC80",
                    "300" to "#FFB74D",
                    "400" to "#FFA726",
                    "500" to "#FF9800",
                    "600" to "#FB8C00",
                    "700" to "#F57C00",
                    "800" to "#EF6C00",
                    "900" to "#E65100",
                    "A100" to "#FFD180",
                    "A200" to "#FFAB40",
                    "A400" to "#FF9100",
                    "A700" to "#FF6D00")),
                MaterialColorEntry("Deep Orange", listOf(
                    "50" to "#FBE9E7",
                    "100" to "#FFCCBC",
                    "200" to "#FFAB91",
                    "300" to "#FF8A65",
                    "400" to "#FF7043",
                    "500" to "#FF5722",
                    "600" to "#F4511E",
                    "700" to "#E64A19",
                    "800" to "#D84315",
                    "900" to "#BF360C",
                    "A100" to "#FF9E80",
                    "A200" to "#FF6E40",
                    "A400" to "#FF3D00",
                    "A700" to "#DD2C00")),
                MaterialColorEntry("Brown", listOf(
                    "50" to "#EFEBE9",
                    "100" to "#D7CCC8",
                    "200" to "#BCAAA4",
                    "300" to "#A1887F",
                    "400" to "#8D6E63",
                    "500" to "#795548",
                    "600" to "#6D4C41",
                    "700" to "#5D4037",
                    "800" to "#4E342E",
                    "900" to "#3E2723")),
                MaterialColorEntry("Grey", listOf(
                    "50" to "#FAFAFA",
                    "100" to "#F5F5F5",
                    "200" to "#EEEEEE",
                    "300" to "#E0E0E0",
                    "400" to "#BDBDBD",
                    "500" to "#9E9E9E",
                    "600" to "#757575",
                    "700" to "#616161",
                    "800" to "#424242",
                    "900" to "#212121")),
                MaterialColorEntry("Blue Grey", listOf(
                    "50" to "#ECEFF1",
                    "100" to "#CFD8DC",
                    "200" to "#B0BEC5",
                    "300" to "#90A4AE",
                    "400" to "#78909C",
                    "500" to "#607D8B",
                    "600" to "#546E7A",
                    "700" to "#455A64",
                    "800" to "#37474F",
                    "900" to "#263238")),
                MaterialColorEntry("Black", listOf("0" to "#000000")),
                MaterialColorEntry("White", listOf("0" to "#FFFFFF"))
            )
        }
    }
}
