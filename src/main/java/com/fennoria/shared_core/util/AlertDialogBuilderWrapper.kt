package com.fennoria.shared_core.util

import com.fennoria.icon_api.IconAlertDialogBuilder
import jp.quasatro.ui.MyAlertDialog

/**
 * One face for the two dialog builders, so the dialog helpers take either: a plain
 * MyAlertDialog.Builder or an IconAlertDialogBuilder (whose menu rows stay in the built dialog).
 */
class AlertDialogBuilderWrapper private constructor(
    private val builder: MyAlertDialog.Builder?,
    private val iconBuilder: IconAlertDialogBuilder?,
) {
    constructor(builder: MyAlertDialog.Builder) : this(builder, null)

    constructor(builder: IconAlertDialogBuilder) : this(null, builder)

    fun setTitle(title: CharSequence) {
        builder?.setTitle(title)
        iconBuilder?.setTitle(title)
    }

    fun create(): MyAlertDialog {
        return builder?.create() ?: iconBuilder!!.create().alertDialog
    }
}
