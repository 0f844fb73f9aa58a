// Stand-in for the SDK's annotation package (not served by any registry): the marker the plugin's
// task classes carry.
package io.ellarix.annotation

/**
 * Marks declarations that are internal to Ellarix and not meant for use by applications.
 */
@Retention(AnnotationRetention.BINARY)
annotation class EllarixInternalApi
