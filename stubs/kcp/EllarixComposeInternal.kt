// Stands in for the SDK's route-argument helpers (io.ellarix.sdk.compose.internal), which no
// registry serves: they turn a Navigation 2 back stack entry or a Navigation 3 key into a map.
package io.ellarix.sdk.compose.internal

import androidx.navigation.NavBackStackEntry

fun <T> extractEllarixRouteArgsNav2(backStackEntry: NavBackStackEntry): Map<String, Any?>? =
    backStackEntry.arguments

fun <T> extractEllarixRouteArgsOrNull(any: Any?): Map<String, Any?>? =
    any?.javaClass?.declaredFields?.associate { field ->
        field.isAccessible = true
        field.name to field.get(any)
    }
