package com.fennoria.shared_core.util

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * The fragment's context, or null once it is detached (a coroutine that outlived it).
 */
fun Fragment.safeGetContext(): Context? = CoroutineUtil.safeGetContextFromFragment(this)
