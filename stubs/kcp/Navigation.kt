// Stands in for androidx.navigation: a graph builder that keeps destinations by route and opens
// one with a back stack entry, and the deep-link DSL.
package androidx.navigation

/**
 * A Map here; Navigation's is a nullable Bundle.
 */
class NavBackStackEntry(val route: Any, val arguments: Map<String, Any?>)

class NavDeepLink(val uriPattern: String?)

class NavDeepLinkDslBuilder {
    var uriPattern: String? = null
}

fun navDeepLink(deepLinkBuilder: NavDeepLinkDslBuilder.() -> Unit): NavDeepLink =
    NavDeepLink(NavDeepLinkDslBuilder().apply(deepLinkBuilder).uriPattern)

class NavGraphBuilder {
    val destinations = mutableMapOf<String, (NavBackStackEntry) -> Unit>()

    /** Opens the destination of [route] (a route string or a typed route object). */
    fun navigate(route: Any) {
        val key = route as? String ?: route.javaClass.name
        val arguments = if (route is String) emptyMap() else route.javaClass.declaredFields.associate { field ->
            field.isAccessible = true
            field.name to field.get(route)
        }
        // Unknown routes throw NoSuchElementException, not NavController's
        // IllegalArgumentException.
        destinations.getValue(key).invoke(NavBackStackEntry(route, arguments))
    }
}
