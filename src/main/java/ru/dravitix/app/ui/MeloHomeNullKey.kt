package ru.dravitix.app.ui

/**
 * Default lambda for lazy list `items`: yields null for every item.
 */
object MeloHomeNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to item position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
