/*
 * Key function that returns null for any item it gets.
 */
package ru.dravitix.app.ui

object DvizhItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}
