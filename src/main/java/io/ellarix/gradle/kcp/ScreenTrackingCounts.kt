package io.ellarix.gradle.kcp

/** How many `remember*` / side-effect (`*Effect`) calls a content lambda body carries. */
internal data class ScreenTrackingCounts(
    val rememberCount: Int,
    val effectCount: Int,
)
