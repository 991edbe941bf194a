/*
 * Sends dependency injection for activities, fragments and other objects to the application
 * context, which is cast to AppInjectorInterface. Every overload picks a context and a target
 * class, then calls the four-argument inject.
 */
package com.fennoria.common

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment

object AppInjector {
    fun inject(activity: Activity) {
        inject(activity, activity, activity.javaClass)
    }

    fun inject(fragment: Fragment) {
        inject(fragment, fragment.activity, fragment.javaClass)
    }

    fun inject(obj: Any, context: Context?) {
        inject(obj, context, obj.javaClass)
    }

    /**
     * A null context, such as a detached fragment's activity, or an application context that does
     * not implement AppInjectorInterface makes this cast throw.
     */
    fun inject(obj: Any, context: Context?, injectTarget: Class<*>) {
        (context?.applicationContext as AppInjectorInterface).inject(obj, injectTarget)
    }

    fun injectToTimelineFragment(fragment: Fragment) {
        val activity = fragment.activity
        // The timeline fragment class is resolved by name and used as the injection target
        val clazz = Class.forName("com.fennoria.timeline_fragment_impl.timeline.TimelineFragment")
        inject(fragment, activity, clazz)
    }
}
