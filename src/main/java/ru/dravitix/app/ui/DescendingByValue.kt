/*
 * Orders map entries by their Int value, largest first; entries with equal values compare as 0.
 */
package ru.dravitix.app.ui

internal class DescendingByValue<T>(): Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>) = compareValues(b.value, a.value)
}
