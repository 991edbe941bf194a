/*
 * Builds the decoration for a search text field from textFieldValue, an r0_2 of S_2, and passes it
 * to u0_2.a.a with the inner text field. Unlike the chat and labeled variants, it passes neither a
 * placeholder nor a label. Its focused indicator color (A0_2.b.b()) differs from its unfocused and
 * disabled ones (A0_2.b.d()).
 */
package com.fennoria.core_compose

import B.l_2
import P.u0_2
import V.r0_2
import V0.S_2
import V0.d0_2
import androidx.compose.foundation.layout.e_2
import androidx.compose.runtime.Composable
import b1.h_2
import o0.A0_2

/** CustomTextFieldForSearch の decorationBox */
private class CustomTextFieldForSearchDecorationBox(
    private val textFieldValue: r0_2<S_2>,
    private val enabled: Boolean,
    private val singleLine: Boolean,
    private val visualTransformation: d0_2,
    private val interactionSource: l_2,
    private val leadingIcon: @Composable () -> Unit,
    private val trailingIcon: @Composable () -> Unit,
) : @Composable (innerTextField: @Composable (() -> Unit)) -> Unit {
    /**
     * The value passed on is read through textFieldValue.value.h() each time invoke runs, so it is
     * not fixed at construction.
     */
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) = u0_2.a.a(
        value = textFieldValue.value.h(),
        innerTextField = innerTextField,
        enabled = enabled,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        colors = u0_2.a.g(
            backgroundColor = A0_2.b.g(),
            focusedIndicatorColor = A0_2.b.b(),
            unfocusedIndicatorColor = A0_2.b.d(),
            disabledIndicatorColor = A0_2.b.d(),
        ),
        contentPadding = e_2.a(h_2.j(0)),
    )
}
