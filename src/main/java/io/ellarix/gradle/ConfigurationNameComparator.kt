/*
 * Orders Gradle configurations by comparing their name strings with compareValues, so sorting is
 * alphabetical by name.
 */
package io.ellarix.gradle

import org.gradle.api.artifacts.Configuration

internal class ConfigurationNameComparator : Comparator<Configuration> {
    override fun compare(
        a: Configuration,
        b: Configuration
    ): Int = compareValues(a.name, b.name)
}
