// Part of the stand-in for the app's twitter4j fork: holds the values the fork keeps as fields of final twitter4j classes.
package twitter4j

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * A map keyed by object identity that does not keep its keys alive. twitter4j's Paging and Query
 * are final and change their equals/hashCode with every setter, so the extra values the app puts
 * on them are kept here per instance.
 */
internal class WeakIdentityMap<K : Any, V : Any> {

    private class Key<K : Any>(key: K, queue: ReferenceQueue<K>) : WeakReference<K>(key, queue) {
        private val hash = System.identityHashCode(key)

        override fun hashCode() = hash

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Key<*>) return false
            val referent = get()
            return referent != null && referent === other.get()
        }
    }

    private val queue = ReferenceQueue<K>()
    private val map = HashMap<Key<K>, V>()

    @Synchronized
    operator fun get(key: K): V? {
        expunge()
        return map[Key(key, queue)]
    }

    /**
     * A null value removes the entry.
     */
    @Synchronized
    operator fun set(key: K, value: V?) {
        expunge()
        if (value == null) {
            map.remove(Key(key, queue))
        } else {
            map[Key(key, queue)] = value
        }
    }

    private fun expunge() {
        while (true) {
            val ref = queue.poll() ?: return
            map.remove(ref)
        }
    }
}
