/*
 * Key function that returns null for every item, so lazy lists fall back to position-based keys.
 */
package ru.dravitix.app.ui

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
