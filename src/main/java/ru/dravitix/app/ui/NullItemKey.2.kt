package ru.dravitix.app.ui

// Для любого элемента возвращает null.
internal object NullItemKey : ((Any?) -> Any?) {
    /**
     * A singleton, so every caller shares this one function instance.
     */
    override operator fun invoke(t: Any?): Any? = null
}
