package com.fennoria.shared_core.lifecycle

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that carries events: each value set after an observer starts observing is delivered
 * to it once, and a value set before is not delivered at all (so a screen that comes back does not
 * see an old event again). Unlike a single-observer event, every observer gets every event.
 * Observers can be named: observing again under the same name replaces the earlier observer.
 */
class LiveEvent<T> : MutableLiveData<T>() {

    private var version = 0

    private val namedObservers = HashMap<String, Observer<T>>()

    override fun setValue(value: T) {
        version++
        super.setValue(value)
    }

    /**
     * Sends the event; from a background thread it is delivered on the main thread.
     */
    fun call(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(value)
        } else {
            postValue(value)
        }
    }

    /**
     * Sends an event without a value (for LiveEvent<Unit>).
     */
    @Suppress("UNCHECKED_CAST")
    fun call() {
        call(Unit as T)
    }

    fun observe(owner: LifecycleOwner, name: String, observer: (T) -> Unit) {
        namedObservers.remove(name)?.let { removeObserver(it) }
        val wrapper = EventObserver(version, observer)
        namedObservers[name] = wrapper
        super.observe(owner, wrapper)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, EventObserver(version) { observer.onChanged(it) })
    }

    private inner class EventObserver(
        private var seenVersion: Int,
        private val block: (T) -> Unit,
    ) : Observer<T> {
        override fun onChanged(value: T) {
            if (version > seenVersion) {
                seenVersion = version
                block(value)
            }
        }
    }
}
