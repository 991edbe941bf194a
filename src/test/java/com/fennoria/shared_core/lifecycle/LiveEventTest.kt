/*
 * Checks LiveEvent delivery to observers registered under names. An event called before any
 * observer exists is not replayed later. Each named observer receives each later call once, and
 * observing again under an existing name replaces the earlier observer.
 */
package com.fennoria.shared_core.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveEventTest {

    private class Owner : LifecycleOwner {
        /**
         * Setting the registry to RESUMED on construction makes the owner active, so observers
         * added later receive events at once without the test driving the lifecycle.
         */
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun eachNamedObserverGetsEachLaterEventOnceAndNotTheEarlierOne() {
        val event = LiveEvent<String>()
        event.call("before")
        val owner = Owner()
        val a = mutableListOf<String>()
        val b = mutableListOf<String>()
        event.observe(owner, "a") { a.add(it) }
        event.observe(owner, "b") { b.add(it) }

        event.call("x")
        // Observing again under a name replaces the earlier observer.
        event.observe(owner, "a") { a.add("again:$it") }
        event.call("y")

        // Trace: "before" reaches neither list. "x" reaches both. After the replacement, "y"
        // reaches a only as "again:y", which shows the first "a" observer is gone.
        assertEquals(listOf("x", "again:y"), a)
        assertEquals(listOf("x", "y"), b)
    }
}
