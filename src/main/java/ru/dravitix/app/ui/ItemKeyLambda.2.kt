package ru.dravitix.app.ui

// Ключ элемента ленты по индексу: [key] от элемента [items].
internal class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>): Function1<Int, Any> {
    /**
     * The index must be inside items, or the list lookup throws.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}
