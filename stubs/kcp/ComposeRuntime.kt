// Stands in for androidx.compose.runtime: the remember/effect functions the compiler plugin
// matches by full name, as plain functions (no Compose compiler runs here).
package androidx.compose.runtime

/**
 * Recomputes every call; Compose caches the result.
 */
fun <T> remember(calculation: () -> T): T = calculation()

fun <T> remember(key1: Any?, calculation: () -> T): T = calculation()

fun <T> remember(vararg keys: Any?, calculation: () -> T): T = calculation()

fun LaunchedEffect(key1: Any?, key2: Any?, block: () -> Unit) = block()
