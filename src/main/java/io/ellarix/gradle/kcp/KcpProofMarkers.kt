package io.ellarix.gradle.kcp

/**
 * Marker names and screen type identifiers used by the compiler plugin.
 */
object KcpProofMarkers {
    const val SCREEN_HOST = "EllarixScreenHost"
    /**
     * Must stay consistent with SCREEN_HOST, whose value is its last segment.
     */
    const val SCREEN_HOST_FQN = "io.ellarix.sdk.compose.EllarixScreenHost"
    const val NAV2_SCREEN_TYPE = "compose_nav2"
    const val NAV3_SCREEN_TYPE = "compose_nav3"
}
