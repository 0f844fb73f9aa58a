// Stands in for the SDK's Compose module (io.ellarix.sdk.compose), which no registry serves:
// the functions the compiler plugin resolves by name, with the parameter names and order it
// expects. Each call is recorded in EllarixEvents so a test can observe what the plugin injected.
package io.ellarix.sdk.compose

import androidx.compose.ui.Modifier

/** Calls made to this stand-in, in order. */
val EllarixEvents = mutableListOf<String>()

private var currentScreen: String? = null

fun EllarixScreenHost(
    name: String,
    screenType: String,
    rememberCount: Int,
    effectCount: Int,
    simpleName: String? = null,
    modifier: Modifier = Modifier,
    sdk: Any? = null,
    routeArgsProvider: (() -> Map<String, Any?>?)? = null,
    deepLinkPattern: String? = null,
    content: () -> Unit,
) {
    EllarixEvents += "host " + name + " " + screenType + " remember=" + rememberCount + " effect=" + effectCount +
        " simple=" + simpleName + " args=" + routeArgsProvider?.invoke() + " deepLink=" + deepLinkPattern
    val outer = currentScreen
    currentScreen = name
    try {
        content()
    } finally {
        currentScreen = outer
    }
}

fun EllarixTrackRemember(entityIndex: Int, vararg keys: Any?) {
    EllarixEvents += "trackRemember " + entityIndex + " " + keys.toList()
}

fun EllarixTrackEffect(entityIndex: Int, effectType: String, vararg keys: Any?) {
    EllarixEvents += "trackEffect " + entityIndex + " " + effectType + " " + keys.toList()
}

/** The reporter records visibility changes against the screen hosting it. */
fun rememberEllarixVisibilityReporter(): (Boolean) -> Unit {
    val screen = currentScreen
    return { visible -> EllarixEvents += "visible " + screen + " " + visible }
}
