package ru.dravitix.app.ui

// Default content type: the same (null) for every item.
object BattleItemsNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever return null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
