/*
 * Entry point of the single-module JVM sample; it prints the sample's name to standard output.
 */
package demo

fun main() {
    println("jvm-app")
}
