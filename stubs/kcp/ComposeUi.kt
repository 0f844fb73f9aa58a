// Stands in for androidx.compose.ui.Modifier: the interface and its empty companion.
package androidx.compose.ui

/**
 * No members, unlike Compose's Modifier.
 */
interface Modifier {
    companion object : Modifier {
        override fun toString() = "Modifier"
    }
}
