/*
 * Returns the fixed text that the app module's main prints, so its output shows that the lib
 * module was built and linked.
 */
package demo.lib

fun greeting() = "jvm-multi"
