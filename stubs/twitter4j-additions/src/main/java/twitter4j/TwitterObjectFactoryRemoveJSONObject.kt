// Stand-in for TwitterObjectFactory.removeJSONObject(Object) of the app's twitter4j fork (twitter4j-core
// 4.0.7 has no way to drop one object's stored raw JSON). Kotlin cannot add a static member to the
// Java class, so it is a top-level function here.
@file:JvmName("TwitterObjectFactoryRemoveJSONObject")

package twitter4j

/**
 * Drops the raw JSON that twitter4j stored for obj on this thread (TwitterObjectFactory keeps it
 * in a thread-local map, keyed by the object, when JSON storing is enabled), so that
 * TwitterObjectFactory.getRawJSON(obj) gives null afterwards. Nothing happens when none is stored.
 */
fun removeJSONObject(obj: Any) {
    val field = TwitterObjectFactory::class.java.getDeclaredField("rawJsonMap")
    field.isAccessible = true
    val threadLocal = field.get(null) as ThreadLocal<*>
    (threadLocal.get() as? MutableMap<*, *>)?.remove(obj)
}
