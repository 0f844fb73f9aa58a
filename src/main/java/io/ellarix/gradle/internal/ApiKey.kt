/*
 * A serializable sealed key type; every implementation reports its ApiKeySource.
 */
package io.ellarix.gradle.internal

import java.io.Serializable

internal sealed interface ApiKey : Serializable {
    val source: ApiKeySource
}
