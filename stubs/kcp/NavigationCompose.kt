// Stands in for androidx.navigation.compose: the NavGraphBuilder route builders the compiler
// plugin matches by full name.
package androidx.navigation.compose

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder

fun NavGraphBuilder.composable(
    route: String,
    deepLinks: List<NavDeepLink> = emptyList(),
    content: (NavBackStackEntry) -> Unit,
) {
    // Drops deepLinks; Navigation adds them to the destination.
    destinations[route] = content
}

inline fun <reified T : Any> NavGraphBuilder.composable(
    deepLinks: List<NavDeepLink> = emptyList(),
    noinline content: (NavBackStackEntry) -> Unit,
) {
    destinations[T::class.java.name] = content
}
