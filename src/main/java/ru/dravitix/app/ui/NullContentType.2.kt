package ru.dravitix.app.ui

// Тип содержимого элемента по умолчанию: null
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
