/*
 * Builds IR constant expressions for Int, Long, Float and String values by calling IrConstImpl's
 * constructor through reflection instead of a compiled constructor call. The constructor, the
 * element-constructor indicator and each IrConstKind object are looked up by class name on first
 * use and cached in lazy values. irConstCompat then passes them to the constructor together with
 * the builtin type and the value.
 */
package io.ellarix.gradle.kcp

import java.lang.reflect.Constructor

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.types.IrType

private const val IR_ELEMENT_CONSTRUCTOR_INDICATOR_CLASS = "org.jetbrains.kotlin.ir.util.IrElementConstructorIndicator"
private const val IR_CONST_KIND_INT_CLASS = "org.jetbrains.kotlin.ir.expressions.IrConstKind\$Int"
private const val IR_CONST_KIND_LONG_CLASS = "org.jetbrains.kotlin.ir.expressions.IrConstKind\$Long"
private const val IR_CONST_KIND_FLOAT_CLASS = "org.jetbrains.kotlin.ir.expressions.IrConstKind\$Float"
private const val IR_CONST_KIND_STRING_CLASS = "org.jetbrains.kotlin.ir.expressions.IrConstKind\$String"

private val irElementConstructorIndicator: Any by lazy {
    // Reads the static INSTANCE field of the indicator object; a reflection exception is thrown if
    // that class is absent from the running compiler.
    Class.forName(IR_ELEMENT_CONSTRUCTOR_INDICATOR_CLASS).getField("INSTANCE").get(null)
}

// IrConstImpl's constructor is looked up reflectively so the plugin works across compiler versions
private val irConstConstructor: Constructor<*> by lazy {
    // single throws unless exactly one declared constructor takes six parameters; isAccessible
    // allows a non-public constructor to be invoked.
    IrConstImpl::class.java.declaredConstructors
        .single { constructor -> constructor.parameterTypes.size == 6 }
        .apply { isAccessible = true }
}

fun irIntConstCompat(pluginContext: IrPluginContext, value: Int): IrExpression =
    irConstCompat(pluginContext.irBuiltIns.intType, intConstKind.value, value)

fun irLongConstCompat(pluginContext: IrPluginContext, value: Long): IrExpression =
    irConstCompat(pluginContext.irBuiltIns.longType, longConstKind.value, value)

fun irFloatConstCompat(pluginContext: IrPluginContext, value: Float): IrExpression =
    irConstCompat(pluginContext.irBuiltIns.floatType, floatConstKind.value, value)

fun irStringConstCompat(pluginContext: IrPluginContext, value: String): IrExpression =
    irConstCompat(pluginContext.irBuiltIns.stringType, stringConstKind.value, value)

/**
 * Each kind is resolved lazily, so a kind's class is loaded only when its helper is first called.
 */
private val intConstKind = constKind(IR_CONST_KIND_INT_CLASS)
private val longConstKind = constKind(IR_CONST_KIND_LONG_CLASS)
private val floatConstKind = constKind(IR_CONST_KIND_FLOAT_CLASS)
private val stringConstKind = constKind(IR_CONST_KIND_STRING_CLASS)

private fun constKind(className: String): Lazy<Any?> = lazy {
    Class.forName(className).getField("INSTANCE").get(null)
}

private fun irConstCompat(type: IrType, kind: Any?, value: Any?): IrExpression {
    // The argument order must match the six-parameter constructor: indicator, start and end
    // offsets (both UNDEFINED_OFFSET, so the constant has no source position), type, kind and
    // value.
    return irConstConstructor.newInstance(
        irElementConstructorIndicator,
        UNDEFINED_OFFSET,
        UNDEFINED_OFFSET,
        type,
        kind,
        value,
    ) as IrExpression
}
