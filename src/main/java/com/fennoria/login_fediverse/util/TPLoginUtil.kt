/*
 * Reduces typed instance input to a bare host name, either returning the string or rewriting an
 * EditText's text in place.
 */
package com.fennoria.login_fediverse.util

import android.net.Uri
import android.widget.EditText

object TPLoginUtil {

    fun normalizeInstanceNameText(inputText: String): String {
        val trimmed = inputText.trim()
        // URL入力時は、schemeやpath等をそぎ落として、instance(host)だけにする
        val host = Uri.parse(trimmed).host
        // Text without a scheme, such as "mstdn.example", parses with no host, so only the trimmed
        // text is returned.
        if (host != null) {
            return host
        }
        return trimmed
    }

    fun normalizeInstanceName(instanceNameEditText: EditText) {
        val inputText = instanceNameEditText.text.toString()
        instanceNameEditText.setText(normalizeInstanceNameText(inputText))
    }
}
