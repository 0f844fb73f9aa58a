/*
 * Handles the Kotlin compiler plugin's command-line options. pluginId and pluginOptions declare
 * one optional instrumentation-mode option. processOption copies its value into the
 * CompilerConfiguration under the registrar's key, where the plugin's other parts can read it.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration

/**
 * Maps `-P plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=<bool>` into
 * [EllarixPluginRegistrar.CONFIG_INSTRUMENTATION_MODE]. The compiler discovers it through the
 * hand-written entry META-INF/services/org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor.
 */
class EllarixCommandLineProcessor : CommandLineProcessor {

    /**
     * This id has to equal the id in the -P argument, or the compiler does not route the option to
     * this processor.
     */
    override val pluginId: String = "io.ellarix.kotlin.compiler"

    /**
     * required = false lets the option be left out, in which case the configuration key is never
     * set.
     */
    override val pluginOptions: Collection<AbstractCliOption> = listOf(
        CliOption(
            optionName = EllarixPluginRegistrar.OPTION_KEY_INSTRUMENTATION_MODE,
            valueDescription = "<true|false>",
            description = "Instrument Compose navigation destinations",
            required = false,
        ),
    )

    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        // The compiler has already refused option names not listed in pluginOptions.
        if (option.optionName == EllarixPluginRegistrar.OPTION_KEY_INSTRUMENTATION_MODE) {
            // The value is stored as the raw string. A repeated option replaces the earlier value,
            // so the last one wins.
            configuration.put(EllarixPluginRegistrar.CONFIG_INSTRUMENTATION_MODE, value)
        }
    }
}
