// Stands in for androidx.navigation3.runtime.EntryProviderScope: entries kept by key class and
// displayed for a key.
package androidx.navigation3.runtime

class EntryProviderScope<T : Any> {
    val entries = mutableMapOf<Class<*>, (Any) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    inline fun <reified K : T> entry(noinline content: (K) -> Unit) {
        entries[K::class.java] = content as (Any) -> Unit
    }

    fun display(key: T) = entries.getValue(key.javaClass).invoke(key)
}
