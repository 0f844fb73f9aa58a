package io.ellarix.gradle.internal

import kotlinx.serialization.Serializable

/** An application id paired with the flavor it belongs to. */
@Serializable
internal data class FlavoredApplicationId(val applicationId: String, val flavor: String) : java.io.Serializable
