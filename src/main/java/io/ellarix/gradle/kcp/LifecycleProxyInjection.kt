package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol

/**
 * Keeps both resolved symbols together so they travel as one value.
 */
data class LifecycleProxyInjection(
    val trackRememberSymbol: IrSimpleFunctionSymbol,
    val trackEffectSymbol: IrSimpleFunctionSymbol,
)
