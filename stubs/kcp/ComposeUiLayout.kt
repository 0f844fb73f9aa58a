// Stands in for androidx.compose.ui.layout.onVisibilityChanged. With no layout pass here, the
// node reports itself visible as soon as the modifier is built.
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier

fun Modifier.onVisibilityChanged(
    minDurationMs: Long = 0,
    minFractionVisible: Float = 1f,
    callback: (Boolean) -> Unit,
): Modifier {
    callback(true)
    val base = this
    // Never reports false later, unlike Compose.
    return object : Modifier {
        override fun toString() = "$base.onVisibilityChanged($minDurationMs, $minFractionVisible)"
    }
}
