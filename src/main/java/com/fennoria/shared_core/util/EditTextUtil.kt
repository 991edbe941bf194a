package com.fennoria.shared_core.util

import android.text.InputFilter
import android.widget.EditText

object EditTextUtil {

    /**
     * Limits the characters the field takes; the field's other input filters stay.
     */
    @JvmStatic
    fun setEditMaxLength(editText: EditText, maxLength: Int) {
        editText.filters = editText.filters.filterNot { it is InputFilter.LengthFilter }.toTypedArray() +
            InputFilter.LengthFilter(maxLength)
    }
}
