/*
 * Reads bean-style properties and calls methods by name through reflection, on objects whose types
 * are known only at runtime. Property reads turn a name into getter names and go through
 * invokeMethod. Both invokeMethod and invokeMethodSuccessfully delegate to invokeCompatibleMethod,
 * which scans public methods and builds an argument array for each candidate; for varargs methods
 * the trailing values are packed into an array. Failed calls are absorbed by
 * catchingOptionalGradleApi, so the next overload is tried. The Class extensions each pick one
 * public method by exact signature or by parameter count, preferring the declaration nearest the
 * receiver class.
 */
package io.ellarix.gradle.internal

import java.lang.reflect.Array as ReflectArray
import java.lang.reflect.Method
import java.util.Locale

/**
 * Tries getX, then isX, upper-casing only the first letter with Locale.ROOT so the default locale
 * cannot change the name; "enabled" gives getEnabled, then isEnabled. A getter that returns null
 * or cannot be called counts as missing, so isX is tried next.
 */
internal fun readProperty(instance: Any?, propertyName: String): Any? {
    if (instance == null) return null
    val getterNames = listOf(
        "get${propertyName.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }}",
        "is${propertyName.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }}",
    )
    return getterNames.firstNotNullOfOrNull { getter ->
        invokeMethod(instance, getter)
    }
}

internal fun readStringProperty(instance: Any?, propertyName: String): String? =
    readProperty(instance, propertyName)?.toString()?.takeIf(String::isNotBlank)

/**
 * Other numbers are narrowed by toInt, so 2.9 becomes 2. Strings parse only as plain integers, so
 * "12" gives 12 and "x" gives null.
 */
internal fun readIntProperty(instance: Any?, propertyName: String): Int? =
    when (val value = readProperty(instance, propertyName)) {
        null -> null
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

/**
 * Strings count only when they are exactly "true" or "false", so "TRUE" gives null.
 */
internal fun readBooleanProperty(instance: Any?, propertyName: String): Boolean? =
    when (val value = readProperty(instance, propertyName)) {
        null -> null
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull()
        else -> null
    }

/**
 * Returns null both when no overload could be called and when a void method ran;
 * invokeMethodSuccessfully tells these two cases apart.
 */
internal fun invokeMethod(instance: Any?, methodName: String, vararg args: Any?): Any? =
    invokeCompatibleMethod(instance, methodName, *args)?.value

internal fun invokeMethodSuccessfully(instance: Any?, methodName: String, vararg args: Any?): Boolean =
    invokeCompatibleMethod(instance, methodName, *args) != null

/**
 * JvmName is needed because each extension compiles to the same JVM signature as the top-level
 * function it forwards to.
 */
@JvmName("readPropertyOf")
internal fun Any?.readProperty(propertyName: String): Any? = readProperty(this, propertyName)

@JvmName("readStringPropertyOf")
internal fun Any?.readStringProperty(propertyName: String): String? = readStringProperty(this, propertyName)

@JvmName("readIntPropertyOf")
internal fun Any?.readIntProperty(propertyName: String): Int? = readIntProperty(this, propertyName)

@JvmName("readBooleanPropertyOf")
internal fun Any?.readBooleanProperty(propertyName: String): Boolean? = readBooleanProperty(this, propertyName)

@JvmName("invokeMethodOf")
internal fun Any?.invokeMethod(methodName: String, vararg args: Any?): Any? = invokeMethod(this, methodName, *args)

@JvmName("invokeMethodSuccessfullyOf")
internal fun Any?.invokeMethodSuccessfully(methodName: String, vararg args: Any?): Boolean =
    invokeMethodSuccessfully(this, methodName, *args)

internal fun invokeCompatibleMethod(instance: Any?, methodName: String, vararg args: Any?): ReflectedInvocation? {
    if (instance == null) return null
    // Class.methods holds only public methods, in no guaranteed order, so when several overloads
    // accept the arguments, the first one that returns is used. Varargs methods also match when
    // there is at least one value for each fixed parameter.
    return instance.javaClass.methods
        .filter { method ->
            method.name == methodName &&
                (
                    method.parameterCount == args.size ||
                        (method.isVarArgs && args.size >= method.parameterCount - 1)
                    )
        }
        .firstNotNullOfOrNull { method ->
            val invocationArgs = buildCompatibleInvocationArguments(method, args) ?: return@firstNotNullOfOrNull null
            catchingOptionalGradleApi {
                // Opens access so that public methods on non-public classes can be called. If this
                // line or invoke throws a non-fatal error, this candidate is skipped.
                method.isAccessible = true
                val result = method.invoke(instance, *invocationArgs)
                // A null result only counts as a successful call for void methods.
                if (result != null || method.returnType == Void.TYPE || method.returnType == Void::class.java) {
                    ReflectedInvocation(result)
                } else {
                    null
                }
            }.getOrNull()
        }
}

/**
 * Returns null when any non-null value does not fit its parameter type; null values pass for any
 * parameter. For f(String, vararg Int) called with ("x", 1, 2), the result is ["x", int[]{1, 2}];
 * called with ("x") alone, the last element is an empty int[].
 */
@Suppress("ReturnCount")
internal fun buildCompatibleInvocationArguments(method: Method, args: Array<out Any?>): Array<Any?>? {
    if (!method.isVarArgs) {
        val isCompatible = method.parameters.withIndex().all { (index, parameter) ->
            val value = args[index]
            value == null || wrapPrimitive(parameter.type).isAssignableFrom(value.javaClass)
        }
        if (!isCompatible) {
            return null
        }
        return Array(args.size) { index -> args[index] }
    }

    val fixedParameterCount = method.parameterCount - 1
    val areFixedParametersCompatible = method.parameters.take(fixedParameterCount).withIndex().all { (index, parameter) ->
        val value = args[index]
        value == null || wrapPrimitive(parameter.type).isAssignableFrom(value.javaClass)
    }
    if (!areFixedParametersCompatible) {
        return null
    }

    val componentType = method.parameterTypes.last().componentType ?: return null
    val varargArgs = args.drop(fixedParameterCount)
    if (varargArgs.any { it != null && !wrapPrimitive(componentType).isAssignableFrom(it.javaClass) }) {
        return null
    }

    val invocationArguments = arrayOfNulls<Any>(method.parameterCount)
    for (index in 0 until fixedParameterCount) {
        invocationArguments[index] = args[index]
    }
    val varargArray = ReflectArray.newInstance(componentType, varargArgs.size)
    varargArgs.forEachIndexed { index, value ->
        ReflectArray.set(varargArray, index, value)
    }
    invocationArguments[fixedParameterCount] = varargArray
    return invocationArguments
}

/**
 * Values arrive boxed, so primitive parameter types are compared as their wrappers. An Integer
 * fits an int parameter but not a long one, since no widening is done.
 */
internal fun wrapPrimitive(type: Class<*>): Class<*> =
    when (type) {
        java.lang.Boolean.TYPE -> Boolean::class.javaObjectType
        java.lang.Integer.TYPE -> Int::class.javaObjectType
        java.lang.Long.TYPE -> Long::class.javaObjectType
        java.lang.Double.TYPE -> Double::class.javaObjectType
        java.lang.Float.TYPE -> Float::class.javaObjectType
        java.lang.Short.TYPE -> Short::class.javaObjectType
        java.lang.Byte.TYPE -> Byte::class.javaObjectType
        java.lang.Character.TYPE -> Char::class.javaObjectType
        else -> type
    }

/**
 * Parameter types must match exactly, with no boxing or subtype matching. Throws
 * NoSuchMethodException when nothing matches.
 */
internal fun Class<*>.publicMethod(name: String, vararg parameterTypes: Class<*>): Method {
    val candidates = methods.filter { method ->
        method.name == name && method.parameterTypes.contentEquals(parameterTypes)
    }
    return publicMethodOrNull(candidates)
        ?: throw NoSuchMethodException("$name(${parameterTypes.joinToString { it.name }}) on $this")
}

internal fun Class<*>.publicMethodOrNull(methods: List<Method>): Method? {
    // Bridge and synthetic methods are dropped when a real declaration exists, but they are kept
    // if they are the only candidates.
    val candidates = methods.filterNot { it.isBridge || it.isSynthetic }.ifEmpty { methods }
    return candidates.sortedWith(publicMethodComparator(this)).firstOrNull()
}

/**
 * Orders methods by the number of superclass steps from the receiver to the declaring class, then
 * by class name and full signature, so the choice does not depend on the order of Class.methods.
 */
internal fun publicMethodComparator(receiverClass: Class<*>): Comparator<Method> =
    compareBy<Method> { method ->
        receiverClass.declaringDistanceTo(method.declaringClass)
    }
        .thenBy { method ->
            method.declaringClass.name
        }
        .thenBy { method ->
            method.toGenericString()
        }

internal fun Class<*>.publicSingleParameterMethod(name: String): Method {
    val candidates = methods.filter { method ->
        method.name == name && method.parameterTypes.size == 1
    }
    return publicMethodOrNull(candidates)
        ?: throw NoSuchMethodException("$name(<single parameter>) on $this")
}

/**
 * Counts steps up the superclass chain: 0 for the class itself and 1 for its direct superclass. A
 * class outside the chain, such as an interface, gets Int.MAX_VALUE and sorts last.
 */
internal fun Class<*>.declaringDistanceTo(declaringClass: Class<*>): Int =
    generateSequence(this) { it.superclass }
        .indexOfFirst { it == declaringClass }
        .takeIf { it >= 0 }
        ?: Int.MAX_VALUE
