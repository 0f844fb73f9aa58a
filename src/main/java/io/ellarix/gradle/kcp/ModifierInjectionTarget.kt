/*
 * Pairs an IR call with the position in its argument list that holds the modifier to replace.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.expressions.IrCall

internal data class ModifierInjectionTarget(
    val call: IrCall,
    val modifierParameterIndex: Int,
)
