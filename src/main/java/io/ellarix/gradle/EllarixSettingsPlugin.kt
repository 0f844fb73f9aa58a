package io.ellarix.gradle

import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings

/**
 * Settings-level plugin that configures supported project auto-apply.
 */
class EllarixSettingsPlugin : Plugin<Settings> {

    override fun apply(settings: Settings) {
        // Registers on the Gradle instance because no projects exist yet while settings are
        // applied.
        EllarixPlugin.registerSupportedProjectAutoApply(settings.gradle)
    }
}
