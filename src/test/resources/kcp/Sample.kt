// Input compiled by EllarixCompilerPluginTest together with stubs/kcp.
package sample

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navDeepLink
import androidx.navigation.compose.composable
import androidx.navigation3.runtime.EntryProviderScope
import io.ellarix.sdk.compose.EllarixEvents

data class Profile(val id: String)

data class Details(val item: Int)

/**
 * Running count of nextKey calls. Nothing here resets it, so a second nav2 in the same process
 * reports the total of both runs.
 */
var keyCalls = 0

fun nextKey(): Int = ++keyCalls

fun String.label(modifier: Modifier = Modifier) {
    EllarixEvents += "label " + this + " " + modifier
}

fun nav2(): List<String> {
    EllarixEvents.clear()
    val graph = NavGraphBuilder()
    graph.composable<Profile>(deepLinks = listOf(navDeepLink { uriPattern = "app://profile/{id}" })) { entry ->
        fun name() = "first"
        // nextKey() is evaluated as the argument on every pass through this body, so each pass
        // adds one to keyCalls.
        val first = remember(nextKey()) { name() }
        remember(1, 2, 3) { first }
        LaunchedEffect(first, 4) { EllarixEvents += "effect ran" }
    }
    graph.navigate(Profile("7"))
    // List plus builds a new list, so the result survives the next clear of EllarixEvents. Its
    // last entry is the running keyCalls count.
    return EllarixEvents + ("keyCalls " + keyCalls)
}

fun nav3(): List<String> {
    EllarixEvents.clear()
    val scope = EntryProviderScope<Any>()
    scope.entry<Details> { key -> EllarixEvents += "details " + key.item }
    scope.display(Details(5))
    // toList copies the events, so a later clear() does not empty the returned list.
    return EllarixEvents.toList()
}

fun visibility(): List<String> {
    EllarixEvents.clear()
    val graph = NavGraphBuilder()
    graph.composable("settings") { "settings".label() }
    graph.navigate("settings")
    return EllarixEvents.toList()
}
