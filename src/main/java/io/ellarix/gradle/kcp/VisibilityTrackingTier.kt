/*
 * Lists the three visibility tracking tiers a VisibilityTrackingSymbols set can carry.
 */
package io.ellarix.gradle.kcp

/**
 * Declaration order sets ordinals: Tier2 is 0, Tier0 is 2.
 */
enum class VisibilityTrackingTier {
    Tier2,

    Tier1,

    Tier0,
}
