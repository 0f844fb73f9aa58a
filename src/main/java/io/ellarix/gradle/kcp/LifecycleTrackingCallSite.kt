package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.expressions.IrExpression

/**
 * Represents the parsed information from a Compose lifecycle function call.
 * Used to track information about remember and effect calls.
 */
internal sealed interface LifecycleTrackingCallSite {
    /**
     * Shared by both variants, so callers can read the index without first matching on Remember or
     * Effect.
     */
    val entityIndex: Int

    /** Key expressions of the tracked call, in source order. */
    val keys: List<IrExpression>
    
    // Represents a call to 'remember'
    data class Remember(
        override val entityIndex: Int,
        override val keys: List<IrExpression>
    ) : LifecycleTrackingCallSite
    
    // Represents a call to an effect composable, named by effectType
    data class Effect(
        override val entityIndex: Int,
        val effectType: String,
        override val keys: List<IrExpression>
    ) : LifecycleTrackingCallSite
}
