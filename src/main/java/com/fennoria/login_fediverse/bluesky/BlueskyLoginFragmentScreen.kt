/*
 * Renders the Bluesky login form from the view model's state flows and sends every edit and click
 * back to it. Each text field writes straight into its MutableStateFlow, and collectAsState turns
 * those flows back into the values shown, so the view model holds the only copy of the input. A
 * one-time effect listens for focus events to move the cursor to the password field. While a login
 * is running, a spinner takes the place of the button.
 */
package com.fennoria.login_fediverse.bluesky

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fennoria.public_resource.R

/**
 * The handle (or mail address) and app password fields, the login button, and a link to the page
 * where app passwords are made.
 */
@Composable
internal fun BlueskyLoginFragmentScreen(viewModel: BlueskyLoginFragmentViewModel) {
    val userName by viewModel.userNameOrMailAddress.collectAsState()
    val password by viewModel.password.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val passwordFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, the collector starts once when the screen enters composition and runs until
    // it leaves; a focus event emitted while no collector is active is not replayed.
    LaunchedEffect(Unit) {
        viewModel.focusToPasswordEvent.collect {
            passwordFocusRequester.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(stringResource(R.string.bluesky_login_description))
        // The URL is only handed to onClickUrl, which emits it on clickUrlEvent; whatever collects
        // that event opens it.
        TextButton(onClick = { viewModel.onClickUrl(APP_PASSWORDS_URL) }) {
            Text(APP_PASSWORDS_URL)
        }

        OutlinedTextField(
            value = userName,
            onValueChange = { viewModel.userNameOrMailAddress.value = it },
            label = { Text("handle or email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { viewModel.password.value = it },
            label = { Text("app password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().focusRequester(passwordFocusRequester),
        )
        Spacer(Modifier.height(8.dp))

        // While loading, the button is removed, so a second tap cannot start another request until
        // the first one ends.
        if (loading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = { viewModel.onLoginButtonClicked() },
                enabled = userName.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.login_to_bluesky))
            }
        }
    }
}

private const val APP_PASSWORDS_URL = "https://bsky.app/settings/app-passwords"
