package com.fennoria.auth_api.di

import android.content.Context

/**
 * The application object as AuthInstanceProvider (it must implement it).
 */
fun Context.asAuthInstanceProvider(): AuthInstanceProvider {
    return applicationContext as AuthInstanceProvider
}
