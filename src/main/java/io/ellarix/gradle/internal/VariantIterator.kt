/*
 * The combinations are generated recursively in index order and camel-cased lazily. Each
 * iterator() call builds a fresh sequence, so the names are computed again on every iteration.
 */
package io.ellarix.gradle.internal

/**
 * Yields the variant configuration names that a variant's dimension names make up, least
 * specific first: each name alone, then the ordered combinations of two, three and so on, joined
 * in camel case. For ["free", "debug"] that is "free", "debug", "freeDebug".
 */
internal class VariantIterator(private val names: List<String>) : Iterable<String> {

    override fun iterator(): Iterator<String> = sequence {
        // An empty list makes the range 1..0 empty, so nothing is yielded. Three names yield 3 + 3
        // + 1 = 7 names.
        for (size in 1..names.size) {
            yieldAll(combinations(0, size).map { combination ->
                combination.mapIndexed { index, name ->
                    if (index == 0) name else name.replaceFirstChar { it.uppercase() }
                }.joinToString("")
            })
        }
    }.iterator()

    // Ordered combinations of `size` names taken from names[start..].
    private fun combinations(start: Int, size: Int): Sequence<List<String>> = sequence {
        if (size == 0) {
            yield(emptyList())
            return@sequence
        }
        // index stops at names.size - size so that enough names remain after it. For [a, b, c] and
        // size 2, this yields [a, b], [a, c], [b, c].
        for (index in start..names.size - size) {
            combinations(index + 1, size - 1).forEach { rest -> yield(listOf(names[index]) + rest) }
        }
    }
}
