/*
 * Registers the plugin's two IR generation extensions, ComposeNavHostExtension and
 * Nav3DisplayExtension, for each project. Both receive the compiler's message collector and one
 * shared instrumentation-mode flag. The flag comes from the constructor override when one is
 * given, and otherwise from the INSTRUMENTATION_MODE compiler option.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.com.intellij.mock.MockProject
import org.jetbrains.kotlin.com.intellij.openapi.extensions.LoadingOrder
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.CompilerConfigurationKey

/**
 * The compiler discovers this registrar through the hand-written service-loader entry
 * META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar.
 */
class EllarixPluginRegistrar @JvmOverloads constructor(
    private val isOverrideInstrumentationMode: Boolean? = null,
) : ComponentRegistrar {

    override val supportsK2: Boolean = true

    companion object {
        internal const val OPTION_KEY_INSTRUMENTATION_MODE = "INSTRUMENTATION_MODE"
        /**
         * Typed key that stores the INSTRUMENTATION_MODE option value as a string;
         * resolveConfiguration reads it back.
         */
        val CONFIG_INSTRUMENTATION_MODE = CompilerConfigurationKey.create<String>(OPTION_KEY_INSTRUMENTATION_MODE)
    }

    override fun registerProjectComponents(project: MockProject, configuration: CompilerConfiguration) {
        val messageCollector = configuration.get(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)

        // A non-null constructor argument wins over the compiler option, so passing either true or
        // false ignores the configuration entirely.
        val isInternalCompilerConfiguration = isOverrideInstrumentationMode ?: resolveConfiguration(configuration)

        val extensionPoint = project.extensionArea
            .getExtensionPoint(IrGenerationExtension.extensionPointName)

        // Both extensions are registered with LoadingOrder.FIRST, which orders them ahead of
        // extensions registered without an explicit order.
        extensionPoint.registerExtension(
            ComposeNavHostExtension(messageCollector, isInternalCompilerConfiguration),
            LoadingOrder.FIRST,
            project,
        )
        extensionPoint.registerExtension(
            Nav3DisplayExtension(messageCollector, isInternalCompilerConfiguration),
            LoadingOrder.FIRST,
            project,
        )
    }


    private fun resolveConfiguration(configuration: CompilerConfiguration): Boolean {
        return resolveOptionValue(configuration.get(CONFIG_INSTRUMENTATION_MODE))
    }

    private fun resolveOptionValue(value: String?): Boolean {
        // A missing option gives false. String.toBoolean ignores case, so "TRUE" gives true, while
        // any other text, such as "yes" or "1", gives false.
        return value?.toBoolean() ?: false
    }
}
