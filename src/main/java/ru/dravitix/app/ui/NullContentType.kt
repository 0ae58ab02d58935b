/*
 * Content-type function that returns null for every item.
 */
package ru.dravitix.app.ui

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
