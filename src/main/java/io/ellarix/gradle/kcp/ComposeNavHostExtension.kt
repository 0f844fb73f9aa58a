/*
 * Kotlin IR generation hook. For each module, it optionally builds a ComposeNavHostTransformer
 * from the message collector and plugin context, then applies it to the module fragment's
 * children. The fragment is changed in place, and nothing is returned or reported by the extension
 * itself.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.visitors.transformChildrenVoid

/**
 * The mode is fixed when the extension is built, so one instance transforms either every module or
 * none.
 */
class ComposeNavHostExtension(private val messageCollector: MessageCollector, private val isInternalInstrumentationMode : Boolean) : IrGenerationExtension {

    @OptIn(UnsafeDuringIrConstructionAPI::class)
    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
        // Outside internal instrumentation mode no transformer is built and the module is left
        // unchanged.
        if (isInternalInstrumentationMode) {
            val transformer = ComposeNavHostTransformer(
                messageCollector,
                pluginContext
            )
            // The tree is transformed only when initReferences returns true; otherwise the module
            // is left as is.
            if (transformer.initReferences()) {
                // transformChildrenVoid replaces each child declaration with what the transformer
                // returns for it.
                moduleFragment.transformChildrenVoid(transformer)
            }
        }
    }
}
