/*
 * Holds a labeled text field's decoration settings and, when called with the inner text field,
 * passes them to u0_2.a.a with a label slot and a fixed color set. The label is kept as a plain
 * String and is wrapped in a composable lambda that calls B0_2.b only when u0_2.a.a composes that
 * slot.
 */
package com.fennoria.core_compose

import B.l_2
import P.B0_2
import P.u0_2
import V0.d0_2
import androidx.compose.foundation.layout.e_2
import androidx.compose.runtime.Composable
import b1.h_2
import o0.A0_2

/** CustomTextField の decorationBox */
private class CustomTextFieldDecorationBox(
    private val value: String,
    private val enabled: Boolean,
    private val singleLine: Boolean,
    private val visualTransformation: d0_2,
    private val interactionSource: l_2,
    private val leadingIcon: @Composable () -> Unit,
    private val trailingIcon: @Composable () -> Unit,
    private val label: String,
) : @Composable (innerTextField: @Composable (() -> Unit)) -> Unit {
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        // The background and the focused, unfocused and disabled indicator colors all receive
        // A0_2.b.g(); no placeholder is passed, and contentPadding comes from h_2.j(0).
        u0_2.a.a(
            value = value,
            innerTextField = innerTextField,
            enabled = enabled,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            label = {
                B0_2.b(
                    text = label,
                )
            },
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            colors = u0_2.a.g(
                backgroundColor = A0_2.b.g(),
                focusedIndicatorColor = A0_2.b.g(),
                unfocusedIndicatorColor = A0_2.b.g(),
                disabledIndicatorColor = A0_2.b.g(),
            ),
            contentPadding = e_2.a(h_2.j(0)),
        )
    }
}
