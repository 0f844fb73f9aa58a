package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol

/**
 * Bundles the IR symbols used for visibility tracking, together with the active [tier].
 */
data class VisibilityTrackingSymbols(
    /** Symbol of the `Modifier.Companion` class. */
    val modifierCompanionClassSymbol: IrClassSymbol,
    /** Symbol of the function that remembers the visibility reporter. */
    val rememberVisibilityReporterSymbol: IrSimpleFunctionSymbol,
    /** Symbol of the function that builds the tracking modifier. */
    val trackingModifierSymbol: IrSimpleFunctionSymbol,
    /** Which tier is active for this symbol set. */
    val tier: VisibilityTrackingTier,
)
