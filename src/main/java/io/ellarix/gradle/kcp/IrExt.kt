package io.ellarix.gradle.kcp

import java.lang.reflect.InvocationTargetException
import kotlin.reflect.full.createInstance
import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.descriptors.DescriptorVisibilities
import org.jetbrains.kotlin.descriptors.DescriptorVisibility
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.builders.IrBuilderWithScope
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrDeclarationParent
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrValueDeclaration
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.impl.IrFactoryImpl
import org.jetbrains.kotlin.ir.expressions.IrBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrStatementOrigin
import org.jetbrains.kotlin.ir.expressions.impl.IrFunctionExpressionImpl
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.symbols.IrValueParameterSymbol
import org.jetbrains.kotlin.ir.symbols.impl.IrSimpleFunctionSymbolImpl
import org.jetbrains.kotlin.ir.symbols.impl.IrValueParameterSymbolImpl
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.util.dumpKotlinLike
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.SpecialNames
import org.jetbrains.kotlin.serialization.deserialization.descriptors.DeserializedContainerSource

/**
 * Wraps body in a local anonymous lambda returning Unit that has one extension receiver of
 * receiverType, and types the expression as Function0.
 */
fun IrPluginContext.irUnitLambdaExpression(
    body: IrBody,
    irDeclarationParent: IrDeclarationParent?,
    receiverType: IrType
): IrFunctionExpression {
    // Fetched up front so a lookup failure throws before any IR is built.
    val function0Type = getFunction0Type(this)
    val lambda = irSimpleFunction(
        name = SpecialNames.ANONYMOUS,
        visibility = DescriptorVisibilities.LOCAL,
        returnType = getUnitType(this),
        origin = getCompatLambdaOrigin(),
        body = body,
    )

    if (irDeclarationParent != null)
        lambda.parent = irDeclarationParent

    // irSimpleFunction always uses UNDEFINED_OFFSET, so the receiver parameter gets undefined
    // offsets as well.
    val (startOffset, endOffset) = Pair(lambda.startOffset, lambda.endOffset)

    val receiverParam = createValueParameterCompat(
        startOffset, endOffset,
        origin = getCompatDefinedOrigin(),
        symbol = getCompatValueParameterSymbolImpl(),
        name = Name.identifier("receiver"),
        kind = IrParameterKind.ExtensionReceiver,
        type = receiverType,
        varargElementType = null,
        isCrossinline = false,
        isNoinline = false,
        isHidden = false,
        isAssignable = false
    )
    // A parameter's parent is the function that declares it, here the lambda.
    receiverParam.parent = lambda
    // Replaces the whole parameter list, so the lambda ends up with the extension receiver as its
    // only parameter.
    lambda.parameters = listOf(receiverParam)

    return buildCompatIrFunctionExpression(
        type = function0Type,
        function = lambda
    )
}

/**
 * The lambda always returns Unit whatever type is passed. type only sets the type of the resulting
 * expression.
 */
fun IrPluginContext.irLambdaExpression(
    type: IrType,
    body: IrBody,
    irDeclarationParent: IrDeclarationParent?
): IrFunctionExpression {
    val lambda = irSimpleFunction(
        name = SpecialNames.ANONYMOUS,
        visibility = DescriptorVisibilities.LOCAL,
        returnType = getUnitType(this),
        origin = getCompatLambdaOrigin(),
        body = body,
    )

    if (irDeclarationParent != null)
        lambda.parent = irDeclarationParent

    return buildCompatIrFunctionExpression(type, lambda)
}

/**
 * Builds a local lambda whose body is a single return of the expression produced by
 * buildReturnValue, which gets the lambda itself.
 */
fun IrPluginContext.buildReturningLambda(
    lambdaType: IrType,
    returnType: IrType,
    irDeclarationParent: IrDeclarationParent?,
    buildReturnValue: (builder: DeclarationIrBuilder, lambda: IrSimpleFunction) -> IrExpression,
): IrFunctionExpression {
    // The same symbol is handed to both the factory and the builder. Creating a second one would
    // break the link between irReturn and this lambda.
    val symbol: IrSimpleFunctionSymbol = getCompatSimpleFunctionSymbol()
    val lambda = IrFactoryImpl.createSimpleFunction(
        startOffset = UNDEFINED_OFFSET,
        endOffset = UNDEFINED_OFFSET,
        origin = getCompatLambdaOrigin(),
        name = SpecialNames.ANONYMOUS,
        visibility = DescriptorVisibilities.LOCAL,
        isInline = false,
        isExpect = false,
        returnType = returnType,
        modality = Modality.FINAL,
        symbol = symbol,
        isTailrec = false,
        isSuspend = false,
        isOperator = false,
        isInfix = false,
        isExternal = false,
        containerSource = null,
        isFakeOverride = false,
    )

    if (irDeclarationParent != null)
        lambda.parent = irDeclarationParent

    // The builder's scope owner is the lambda's symbol, so the irReturn built below returns from
    // the lambda and not from an enclosing function.
    val builder = DeclarationIrBuilder(this, symbol)
    // The parent is set before the body is built, so buildReturnValue receives a lambda whose
    // parent is already assigned when one was given.
    lambda.body = builder.irBlockBody {
        +irReturn(buildReturnValue(builder, lambda))
    }

    return buildCompatIrFunctionExpression(
        type = lambdaType,
        function = lambda
    )
}

/**
 * Creates a simple function with undefined offsets and sets the given body on it.
 */
fun irSimpleFunction(
    name: Name,
    visibility: DescriptorVisibility,
    returnType: IrType,
    origin: IrDeclarationOrigin,
    body: IrBody,
    // Default parameters
    symbol: IrSimpleFunctionSymbol = getCompatSimpleFunctionSymbol(),
    modality: Modality = Modality.FINAL,
    isInline: Boolean = false,
    isExternal: Boolean = false,
    isTailrec: Boolean = false,
    isSuspend: Boolean = false,
    isOperator: Boolean = false,
    isInfix: Boolean = false,
    isExpect: Boolean = false,
    isFakeOverride: Boolean = origin == getCompatFakeOverrideOrigin(),
    containerSource: DeserializedContainerSource? = null,
): IrSimpleFunction {
    val function = IrFactoryImpl.createSimpleFunction(
        startOffset = UNDEFINED_OFFSET,
        endOffset = UNDEFINED_OFFSET,
        origin = origin,
        name = name,
        visibility = visibility,
        isInline = isInline,
        isExpect = isExpect,
        returnType = returnType,
        modality = modality,
        symbol = symbol,
        isTailrec = isTailrec,
        isSuspend = isSuspend,
        isOperator = isOperator,
        isInfix = isInfix,
        isExternal = isExternal,
        containerSource = containerSource,
        isFakeOverride = isFakeOverride,
    )

    function.body = body

    return function
}

/**
 * Origin for lambda functions.
 */
private fun getCompatLambdaOrigin(): IrDeclarationOrigin {
    return IrDeclarationOrigin.LOCAL_FUNCTION_FOR_LAMBDA
}

/**
 * Origin for fake override functions.
 */
private fun getCompatFakeOverrideOrigin(): IrDeclarationOrigin {
    return IrDeclarationOrigin.FAKE_OVERRIDE
}

/**
 * Origin for DEFINED value parameters.
 */
private fun getCompatDefinedOrigin(): IrDeclarationOrigin {
    return IrDeclarationOrigin.DEFINED
}

/**
 * StatementOrigin for lambda functions.
 */
private fun getCompatLambdaStatementOrigin(): IrStatementOrigin {
    // This statement origin is passed to the 3-, 5- and 6-parameter IrFunctionExpressionImpl
    // forms.
    return IrStatementOrigin.LAMBDA
}

/**
 * Creates an IrSimpleFunctionSymbol, falling back to a public no-arg constructor
 * when createInstance() fails.
 */
private fun getCompatSimpleFunctionSymbol(): IrSimpleFunctionSymbol {
    // Try new API first (createInstance)
    try {
        // createInstance needs a constructor with no parameters or only optional ones and throws
        // otherwise. That exception is what triggers the fallback.
        return IrSimpleFunctionSymbolImpl::class.createInstance()
    } catch (e: Exception) {
        // If that fails, try old API (using reflection to find no-arg constructor)
        val constructors = IrSimpleFunctionSymbolImpl::class.java.constructors
        // Java's constructors lists only public constructors.
        val noArgConstructor = constructors.firstOrNull { it.parameterCount == 0 }
        // Throws IllegalStateException when there is no public no-arg constructor or the instance
        // has the wrong type.
        return noArgConstructor?.newInstance() as? IrSimpleFunctionSymbol
            ?: throw IllegalStateException("Cannot create IrSimpleFunctionSymbol for Kotlin version")
    }
}

/**
 * Creates an IrValueParameterSymbolImpl, falling back to a public no-arg constructor
 * when createInstance() fails.
 */
private fun getCompatValueParameterSymbolImpl(): IrValueParameterSymbolImpl {
    // Try new API first (createInstance)
    try {
        // Each call creates a new symbol, so every parameter built here gets its own.
        return IrValueParameterSymbolImpl::class.createInstance()
    } catch (e: Exception) {
        // If that fails, try old API (using reflection to find no-arg constructor)
        val constructors = IrValueParameterSymbolImpl::class.java.constructors
        val noArgConstructor = constructors.firstOrNull { it.parameterCount == 0 }
        return noArgConstructor?.newInstance() as? IrValueParameterSymbolImpl
            ?: throw IllegalStateException("Cannot create IrValueParameterSymbolImpl for Kotlin version")
    }
}

private fun getFunction0Type(pluginContext: IrPluginContext): IrType {
    return try {
        // New API: irBuiltIns directly on IrPluginContext
        pluginContext.irBuiltIns.functionN(0).defaultType
    } catch (e: Exception) {
        // Old API: symbols.irBuiltIns
        try {
            // Kotlin properties compile to get-prefixed getters, so symbols and irBuiltIns are
            // reached through getSymbols and getIrBuiltIns.
            val symbolsProperty = pluginContext.javaClass.getMethod("getSymbols")
            val symbols = symbolsProperty.invoke(pluginContext)
            val irBuiltInsProperty = symbols.javaClass.getMethod("getIrBuiltIns")
            val irBuiltIns = irBuiltInsProperty.invoke(symbols)
            val functionNMethod = irBuiltIns.javaClass.getMethod("functionN", Int::class.java)
            val function = functionNMethod.invoke(irBuiltIns, 0)
            val defaultTypeMethod = function.javaClass.getMethod("getDefaultType")
            defaultTypeMethod.invoke(function) as IrType
        } catch (fallbackError: Exception) {
            // The message carries both errors, but only the first is attached as the cause.
            throw IllegalStateException(
                "Cannot get Function0 type from IrPluginContext. " +
                "Tried both new API (irBuiltIns) and old API (symbols.irBuiltIns). " +
                "New API error: $e, Old API error: $fallbackError",
                e
            )
        }
    }
}

private fun getUnitType(pluginContext: IrPluginContext): IrType {
    return try {
        // New API: irBuiltIns directly on IrPluginContext
        pluginContext.irBuiltIns.unitType
    } catch (e: Exception) {
        // Old API: symbols.unit.defaultType
        try {
            // The same getter naming applies here: symbols.unit is read through getUnit and then
            // getDefaultType.
            val symbolsProperty = pluginContext.javaClass.getMethod("getSymbols")
            val symbols = symbolsProperty.invoke(pluginContext)
            val unitProperty = symbols.javaClass.getMethod("getUnit")
            val unit = unitProperty.invoke(symbols)
            val defaultTypeMethod = unit.javaClass.getMethod("getDefaultType")
            defaultTypeMethod.invoke(unit) as IrType
        } catch (fallbackError: Exception) {
            // The message carries both errors, but only the first is attached as the cause.
            throw IllegalStateException(
                "Cannot get Unit type from IrPluginContext. " +
                "Tried both new API (irBuiltIns.unitType) and old API (symbols.unit.defaultType). " +
                "New API error: $e, Old API error: $fallbackError",
                e
            )
        }
    }
}

/**
 * Creates an IrFunctionExpression.
 * IrFunctionExpressionImpl constructor signature changed between versions.
 * This is a compatibility wrapper that tries multiple constructor patterns.
 */
private fun buildCompatIrFunctionExpression(
    type: IrType,
    function: IrSimpleFunction
): IrFunctionExpression {
    // Get all constructors and sort by parameter count (highest first)
    val sortedConstructors = IrFunctionExpressionImpl::class.java.constructors
        .sortedByDescending { it.parameterCount }
    
    // Try different constructor patterns based on what we find
    for (constructor in sortedConstructors) {
        // Any failure, including a wrong argument count or type in newInstance, is swallowed and
        // the next constructor is tried.
        try {
            // Constructors are tried from the highest parameter count down, so when several forms
            // exist the longest one wins. Counts outside 2..6 are skipped.
            when (constructor.parameterCount) {
                2 -> {
                    // 2 params: (type, function)
                    return constructor.newInstance(type, function) as IrFunctionExpression
                }
                3 -> {
                    // 3 params: (type, function, origin)
                    return constructor.newInstance(type, function, getCompatLambdaStatementOrigin()) as IrFunctionExpression
                }
                4 -> {
                    // 4 params: (startOffset, endOffset, type, function)
                    return constructor.newInstance(
                        UNDEFINED_OFFSET, UNDEFINED_OFFSET, type, function
                    ) as IrFunctionExpression
                }
                5 -> {
                    // 5 params: (startOffset, endOffset, type, function, origin)
                    return constructor.newInstance(
                        UNDEFINED_OFFSET, UNDEFINED_OFFSET, type, function, getCompatLambdaStatementOrigin()
                    ) as IrFunctionExpression
                }
                6 -> {
                    // 6 params: (IrElementConstructorIndicator, startOffset, endOffset, type, origin, function)
                    val paramTypes = constructor.parameterTypes
                    // A 6-parameter constructor is used only when its first parameter is
                    // IrElementConstructorIndicator. Otherwise the loop moves on to the next
                    // constructor.
                    if (paramTypes.size == 6 && paramTypes[0].simpleName == "IrElementConstructorIndicator") {
                        try {
                            // Get IrElementConstructorIndicator instance
                            val indicatorClass = paramTypes[0]
                            // The indicator is a Kotlin object, so its singleton sits in the
                            // static INSTANCE field and is read with a null receiver.
                            val indicatorField = indicatorClass.getDeclaredField("INSTANCE")
                            indicatorField.isAccessible = true
                            val indicator = indicatorField.get(null)
                            
                            // Here origin comes before function, unlike the 3- and 5-parameter
                            // forms where it comes last.
                            return constructor.newInstance(
                                indicator,
                                UNDEFINED_OFFSET,
                                UNDEFINED_OFFSET,
                                type,
                                getCompatLambdaStatementOrigin(),
                                function
                            ) as IrFunctionExpression
                        } catch (e: Exception) {
                            // Failed, try next constructor
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Constructor call failed, try next one
            continue
        }
    }
    
    // If all attempts failed, provide detailed error with available constructors
    val availableConstructors = sortedConstructors.joinToString("\n") { cons ->
        val params = cons.parameterTypes.mapIndexed { idx, type ->
            "  [$idx] ${type.simpleName}"
        }.joinToString("\n")
        "Constructor with ${cons.parameterCount} params:\n$params"
    }
    
    // Reached only when no constructor produced a result. The message lists every public
    // constructor with its parameter types.
    throw IllegalStateException(
        "No compatible IrFunctionExpressionImpl constructor found for Kotlin version.\n" +
        "Available constructors:\n$availableConstructors"
    )
}

/**
 * Creates an IrValueParameter with IrFactoryImpl.createValueParameter(),
 * falling back to the older signature with an index parameter.
 */
private fun createValueParameterCompat(
    startOffset: Int,
    endOffset: Int,
    origin: IrDeclarationOrigin,
    symbol: IrValueParameterSymbol,
    name: Name,
    kind: IrParameterKind,
    type: IrType,
    varargElementType: IrType?,
    isCrossinline: Boolean,
    isNoinline: Boolean,
    isHidden: Boolean,
    isAssignable: Boolean,
): IrValueParameter {
    // Try current API (no index parameter)
    return try {
        // Arguments follow the current factory order: kind right after origin, and isAssignable
        // before symbol. Any Exception or linkage error (the method missing from this compiler)
        // from this call sends the same values to the index-taking form.
        IrFactoryImpl.createValueParameter(
            startOffset,
            endOffset,
            origin,
            kind,
            name,
            type,
            isAssignable,
            symbol,
            varargElementType,
            isCrossinline,
            isNoinline,
            isHidden,
        )
    } catch (e: Throwable) {
        if (e !is Exception && e !is LinkageError) throw e
        // If that fails, try old API (with index parameter)
        // Use reflection to avoid compilation errors in older APIs
        tryOldCreateValueParameter(
            startOffset, endOffset, origin, symbol, name, type, varargElementType,
            isCrossinline, isNoinline, isHidden, isAssignable
        )
    }
}

/**
 * Tries to create IrValueParameter with old API (with index parameter).
 * This method uses reflection to avoid compilation errors with newer API that doesn't have index.
 */
private fun tryOldCreateValueParameter(
    startOffset: Int,
    endOffset: Int,
    origin: IrDeclarationOrigin,
    symbol: IrValueParameterSymbol,
    name: Name,
    type: IrType,
    varargElementType: IrType?,
    isCrossinline: Boolean,
    isNoinline: Boolean,
    isHidden: Boolean,
    isAssignable: Boolean,
): IrValueParameter {
    // Try to get the instance
    val instance = try {
        // Try to get INSTANCE field
        IrFactoryImpl::class.java.getField("INSTANCE").get(null)
    } catch (e: Exception) {
        // Fall back to the object itself
        IrFactoryImpl
    }
    
    // Find the old method with 12 parameters (includes index)
    val oldMethod = IrFactoryImpl::class.java.methods.firstOrNull { method ->
        method.name == "createValueParameter" &&
        method.parameterCount == 12
    } ?: throw IllegalStateException("Cannot find old createValueParameter API with index parameter")
    
    // Call the old method via reflection; the index is left undefined (-1)
    return oldMethod.invoke(
        instance,
        startOffset,
        endOffset,
        origin,
        symbol,
        name,
        -1,
        type,
        varargElementType,
        isCrossinline,
        isNoinline,
        isHidden,
        isAssignable
    ) as IrValueParameter
}

/**
 * Applies the transformer to this element via reflection, trying in turn
 * transformChildrenVoid, transformChildren, accept and finally the element's children.
 */
fun IrElement.acceptCompat(transformer: IrElementTransformerVoidWithContext) {
    // Try transformChildrenVoid first
    try {
        // javaClass.methods lists public methods including inherited ones. The first one matching
        // name and arity is used.
        val transformChildrenVoidMethod = this.javaClass.methods.firstOrNull { method ->
            method.name == "transformChildrenVoid" &&
            method.parameterCount == 1
        }
        if (transformChildrenVoidMethod != null) {
            try {
                // An exception thrown by the transformer itself reaches the caller; only a call that
                // does not fit moves on to the next strategy.
                transformChildrenVoidMethod.invoke(this, transformer)
                return
            } catch (e: InvocationTargetException) {
                throw e.targetException
            } catch (e: Exception) {
                // If it fails, try next method
            }
        }
    } catch (e: SecurityException) {
        // transformChildrenVoid lookup failed, try next fallback
    }
    
    // Fallback: try transformChildren if available
    try {
        val transformChildrenMethod = this.javaClass.methods.firstOrNull { method ->
            method.name == "transformChildren" &&
            method.parameterCount == 2
        }
        if (transformChildrenMethod != null) {
            try {
                // transformChildren takes a data argument, and null is passed for it.
                transformChildrenMethod.invoke(this, transformer, null)
                return
            } catch (e: InvocationTargetException) {
                throw e.targetException
            } catch (e: Exception) {
                // If it fails, try next method
            }
        }
    } catch (e: SecurityException) {
        // transformChildren lookup failed, try next fallback
    }
    
    // Fallback: try accept with a null data parameter
    try {
        val acceptMethod = this.javaClass.methods.firstOrNull { method ->
            method.name == "accept" &&
            method.parameterCount == 2
        }
        if (acceptMethod != null) {
            try {
                acceptMethod.invoke(this, transformer, null)
                return
            } catch (e: InvocationTargetException) {
                throw e.targetException
            } catch (e: Exception) {
                // If it fails, try next fallback
            }
        }
    } catch (e: SecurityException) {
        // accept lookup failed, try next fallback
    }
    
    // Last resort: apply recursively to the element's children
    try {
        // Takes the first public method with either name, of any arity, and invokes it with no
        // arguments.
        val getChildrenMethod = this.javaClass.methods.firstOrNull { method ->
            method.name == "getChildren" || method.name == "children"
        }
        if (getChildrenMethod != null) {
            // A result that is not Iterable leaves the element untouched.
            val children = getChildrenMethod.invoke(this) as? Iterable<*>
            if (children != null) {
                // A child that is not an IrElement throws ClassCastException. The outer catch
                // swallows it, so the remaining children are skipped.
                children.forEach { child ->
                    (child as IrElement).acceptCompat(transformer)
                }
                return
            }
        }
        // This last path ends without throwing, so a caller cannot tell whether the transformer ran.
        return
    } catch (e: Exception) {
        // All approaches failed, ignore
    }
}

/**
 * Compatibility wrapper for irCall() function.
 * Tries ExpressionHelpersKt.irCall() first, then IrCallImpl constructors directly.
 */
fun IrBuilderWithScope.irCallCompat(callee: IrSimpleFunctionSymbol): IrCall {
    // Try ExpressionHelpersKt.irCall first
    try {
        // Top-level builder extensions compile to static methods on ExpressionHelpersKt. That is
        // why invoke gets a null receiver and the builder as its first argument.
        val expressionHelpersClass = Class.forName("org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt")
        val irCallMethods = expressionHelpersClass.methods.filter { it.name == "irCall" }
        
        // The shortest overloads are tried first.
        for (method in irCallMethods.sortedBy { it.parameterCount }) {
            try {
                val paramTypes = method.parameterTypes
                val result = when (paramTypes.size) {
                    2 -> method.invoke(null, this, callee)
                    3 -> {
                        // The 3-parameter overload is used only when its third parameter is an
                        // IrType, and null is passed for that type.
                        if (paramTypes[2].name.contains("IrType")) {
                            method.invoke(null, this, callee, null)
                        } else {
                            continue
                        }
                    }
                    else -> continue
                }
                // A result that is not an IrCall falls through to the next overload.
                if (result is IrCall) {
                    return result
                }
            } catch (e: Exception) {
                // Try next method
            }
        }
    } catch (e: Exception) {
        // ExpressionHelpersKt not available, try IrCallImpl
    }
    
    // Use IrCallImpl constructor directly
    try {
        val irCallImplClass = Class.forName("org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl")
        // Here it is the longest constructors first, the reverse of the helper order above.
        val constructors = irCallImplClass.constructors.sortedByDescending { it.parameterCount }
        
        for (constructor in constructors) {
            try {
                val paramCount = constructor.parameterCount
                // Try different constructor signatures
                val result = when {
                    // Constructor with IrElementConstructorIndicator
                    paramCount >= 7 && constructor.parameterTypes[0].simpleName == "IrElementConstructorIndicator" -> {
                        // IrCallImpl(IrElementConstructorIndicator, startOffset, endOffset, type, origin, symbol, superQualifierSymbol)
                        val indicatorClass = constructor.parameterTypes[0]
                        val indicatorField = indicatorClass.getDeclaredField("INSTANCE")
                        indicatorField.isAccessible = true
                        val indicator = indicatorField.get(null)
                        
                        // Reading owner needs callee to be bound. The argument slots are then
                        // sized from the callee's type parameters and its full parameter list.
                        val owner = callee.owner
                        // newInstance throws if this argument list does not fit the constructor,
                        // and the catch then moves on to the next one.
                        constructor.newInstance(
                            indicator,
                            UNDEFINED_OFFSET,
                            UNDEFINED_OFFSET,
                            owner.returnType,
                            null,
                            callee,
                            null
                        ).also { call ->
                            (call as IrCall).initializeTargetShapeFromSymbol()
                            repeat(owner.typeParameters.size) { call.typeArguments.add(null) }
                        }
                    }
                    // Legacy constructor without indicator
                    paramCount >= 6 -> {
                        val owner = callee.owner
                        constructor.newInstance(
                            UNDEFINED_OFFSET,
                            UNDEFINED_OFFSET,
                            owner.returnType,
                            callee,
                            owner.typeParameters.size,
                            owner.parameters.size
                        )
                    }
                    else -> continue
                }
                if (result is IrCall) {
                    return result
                }
            } catch (e: Exception) {
                // Try next constructor
            }
        }
    } catch (e: Exception) {
        // IrCallImpl not available either
    }
    
    // If all attempts failed, throw an informative error
    throw IllegalStateException(
        "Cannot create IrCall for Kotlin version. " +
        "Tried ExpressionHelpersKt.irCall and IrCallImpl constructors."
    )
}

/**
 * Compatibility wrapper for defaultType property.
 * Tries the direct extension call first, then the ir.util and ir.types extensions
 * and finally a getDefaultType() method on the owner via reflection.
 */
fun IrClassSymbol.defaultTypeCompat(): IrType {
    // Every strategy works on the owner, so this symbol must be bound.
    val irClass = this.owner
    
    // Try direct extension property access (most common)
    try {
        // This uses the ir.util defaultType extension imported at the top, and the reflective
        // paths below run only if it throws.
        return irClass.defaultType
    } catch (e: Exception) {
        // Not available, try reflection
    }
    
    // Try ir.util.getDefaultType extension function
    try {
        val irUtilClass = Class.forName("org.jetbrains.kotlin.ir.util.IrUtilsKt")
        // Takes the first static getDefaultType with one parameter, the IrClass, and accepts only
        // an IrType result.
        val getDefaultTypeMethod = irUtilClass.methods.firstOrNull { method ->
            method.name == "getDefaultType" &&
            method.parameterCount == 1
        }
        if (getDefaultTypeMethod != null) {
            val result = getDefaultTypeMethod.invoke(null, irClass)
            if (result is IrType) {
                return result
            }
        }
    } catch (e: Exception) {
        // Not available
    }
    
    // Try ir.types.getDefaultType extension function
    try {
        val irTypesClass = Class.forName("org.jetbrains.kotlin.ir.types.IrTypesKt")
        val getDefaultTypeMethod = irTypesClass.methods.firstOrNull { method ->
            method.name == "getDefaultType" &&
            method.parameterCount == 1
        }
        if (getDefaultTypeMethod != null) {
            val result = getDefaultTypeMethod.invoke(null, irClass)
            if (result is IrType) {
                return result
            }
        }
    } catch (e: Exception) {
        // Not available
    }
    
    // Try accessing property via reflection (for edge cases)
    try {
        // Looks for a member getter with no parameters on the owner itself.
        val defaultTypeProperty = irClass.javaClass.methods.firstOrNull { method ->
            method.name == "getDefaultType" &&
            method.parameterCount == 0
        }
        if (defaultTypeProperty != null) {
            val result = defaultTypeProperty.invoke(irClass)
            if (result is IrType) {
                return result
            }
        }
    } catch (e: Exception) {
        // All approaches failed
    }
    
    // If all attempts failed, throw an informative error
    throw IllegalStateException(
        "Cannot get defaultType from IrClassSymbol for Kotlin version. " +
        "Tried direct call on owner, ir.util extension, ir.types extension, and owner.getDefaultType()."
    )
}

/**
 * Compatibility wrapper for irGet() function.
 * Tries ExpressionHelpersKt.irGet() first, then IrGetValueImpl constructors directly.
 */
fun IrBuilderWithScope.irGetCompat(valueDeclaration: IrValueDeclaration): IrExpression {
    // Try ExpressionHelpersKt.irGet first
    try {
        val expressionHelpersClass = Class.forName("org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt")
        val irGetMethods = expressionHelpersClass.methods.filter { it.name == "irGet" }
        
        for (method in irGetMethods.sortedBy { it.parameterCount }) {
            try {
                val paramTypes = method.parameterTypes
                val result = when (paramTypes.size) {
                    // The 2-parameter overload takes the builder and the declaration.
                    2 -> method.invoke(null, this, valueDeclaration)
                    // The 3-parameter overload takes the type before the declaration.
                    3 -> method.invoke(null, this, valueDeclaration.type, valueDeclaration)
                    else -> continue
                }
                if (result is IrExpression) {
                    return result
                }
            } catch (e: Exception) {
                // Try next method
            }
        }
    } catch (e: Exception) {
        // ExpressionHelpersKt.irGet not available, try IrGetValueImpl
    }
    
    // Use IrGetValueImpl constructor directly
    try {
        val irGetValueImplClass = Class.forName("org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl")
        val constructors = irGetValueImplClass.constructors.sortedByDescending { it.parameterCount }
        
        for (constructor in constructors) {
            try {
                val paramCount = constructor.parameterCount
                // Try different constructor signatures
                val result = when {
                    // Constructor with IrElementConstructorIndicator
                    paramCount >= 5 && constructor.parameterTypes[0].simpleName == "IrElementConstructorIndicator" -> {
                        // IrGetValueImpl(IrElementConstructorIndicator, startOffset, endOffset, type, symbol)
                        val indicatorClass = constructor.parameterTypes[0]
                        val indicatorField = indicatorClass.getDeclaredField("INSTANCE")
                        indicatorField.isAccessible = true
                        val indicator = indicatorField.get(null)
                        
                        constructor.newInstance(
                            indicator,
                            UNDEFINED_OFFSET,
                            UNDEFINED_OFFSET,
                            valueDeclaration.type,
                            valueDeclaration.symbol
                        )
                    }
                    // Legacy constructor without indicator
                    paramCount == 4 -> {
                        // The legacy 4-parameter form has no indicator but carries the type
                        // explicitly.
                        constructor.newInstance(
                            UNDEFINED_OFFSET,
                            UNDEFINED_OFFSET,
                            valueDeclaration.type,
                            valueDeclaration.symbol
                        )
                    }
                    // The 3-parameter form takes no type.
                    paramCount == 3 -> {
                        // 3 params: (startOffset, endOffset, symbol)
                        constructor.newInstance(
                            UNDEFINED_OFFSET,
                            UNDEFINED_OFFSET,
                            valueDeclaration.symbol
                        )
                    }
                    else -> continue
                }
                // A result that is not an IrExpression moves on to the next constructor.
                if (result is IrExpression) {
                    return result
                }
            } catch (e: Exception) {
                // Try next constructor
            }
        }
    } catch (e: Exception) {
        // IrGetValueImpl not available either
    }
    
    // If all attempts failed, throw an informative error
    throw IllegalStateException(
        "Cannot create IrGetValue for Kotlin version. " +
        "Tried ExpressionHelpersKt.irGet and IrGetValueImpl constructors."
    )
}

/**
 * Reported at LOGGING severity with the whole expression dumped as Kotlin-like text.
 */
fun IrExpression.logBeforeTransformation(messageCollector: MessageCollector) {
    messageCollector.report(CompilerMessageSeverity.LOGGING, "Expression Before Transformation:\n " + this.dumpKotlinLike())
}

fun IrExpression.logAfterTransformation(messageCollector: MessageCollector) {
    messageCollector.report(CompilerMessageSeverity.LOGGING, "Expression After Transformation:\n " + this.dumpKotlinLike())
}
