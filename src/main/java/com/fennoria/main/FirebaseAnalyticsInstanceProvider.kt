package com.fennoria.main

import android.content.Context
import com.fennoria.common.FirebaseAnalyticsCompat

/**
 * Gives the analytics of the flavor for a context.
 */
interface FirebaseAnalyticsInstanceProvider {
    fun getInstance(context: Context): FirebaseAnalyticsCompat
}
