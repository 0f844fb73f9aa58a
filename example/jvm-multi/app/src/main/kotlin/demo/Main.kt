/*
 * Entry point of the multi-module sample's app; it prints the string returned by the lib module's
 * greeting function.
 */
package demo

fun main() {
    println(demo.lib.greeting())
}
