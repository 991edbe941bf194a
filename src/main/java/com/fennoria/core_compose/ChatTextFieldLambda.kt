/*
 * Holds a chat text field's decoration settings and, when called with the inner text field, passes
 * them to u0_2.a.a with a fixed color set and padding. The caller gives the current value, the
 * enabled and singleLine flags, the visual transformation, the interaction source and the
 * placeholder, leading and trailing slots at construction. Only innerTextField arrives with each
 * call.
 */
package com.fennoria.core_compose

import B.l_2
import P.u0_2
import V0.d0_2
import androidx.compose.foundation.layout.e_2
import androidx.compose.runtime.Composable
import b1.h_2
import o0.A0_2

/** ChatTextField の decorationBox */
private class ChatTextFieldDecorationBox(
    private val value: String,
    private val enabled: Boolean,
    private val singleLine: Boolean,
    private val visualTransformation: d0_2,
    private val interactionSource: l_2,
    private val placeholder: @Composable () -> Unit,
    private val leadingIcon: @Composable () -> Unit,
    private val trailingIcon: @Composable () -> Unit,
) : @Composable (innerTextField: @Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        // A0_2.b.g() goes to the background and all three indicator colors, and A0_2.b.d() goes
        // only to the placeholder color; contentPadding comes from h_2.j(0).
        u0_2.a.a(
            value = value,
            innerTextField = innerTextField,
            enabled = enabled,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            colors = u0_2.a.g(
                backgroundColor = A0_2.b.g(),
                focusedIndicatorColor = A0_2.b.g(),
                unfocusedIndicatorColor = A0_2.b.g(),
                disabledIndicatorColor = A0_2.b.g(),
                placeholderColor = A0_2.b.d(),
            ),
            contentPadding = e_2.a(h_2.j(0)),
        )
    }
}
