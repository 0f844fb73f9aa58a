/*
 * Turns a screen's IrClass into the name pair the plugin records, preferring the fully qualified
 * name.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.util.kotlinFqName

/**
 * Resolve an `IrClass` into `(fullyQualifiedName, simpleName)`. When no
 * usable FQ name distinct from the simple name is available, the simple
 * name becomes the fully qualified name and the simple name is left null.
 */
@UnsafeDuringIrConstructionAPI
internal fun extractedFrom(owner: IrClass): ExtractedScreenName {
    // The simple name is always read, and it is the fallback for the whole result.
    val simple = owner.name.asString()
    // If the FQ name lookup throws, or gives an empty or unqualified name, only the simple name is
    // kept. For example, `a.b.Home` gives (`a.b.Home`, `Home`), but `Home` alone gives (`Home`,
    // null).
    val fq = runCatching { owner.kotlinFqName.asString() }
        .getOrNull()
        ?.takeUnless { it.isEmpty() || it == simple }
    // Both branches return a non-null name, so a caller always has something to record.
    return if (fq != null) ExtractedScreenName(name = fq, simpleName = simple)
    else ExtractedScreenName(name = simple, simpleName = null)
}
