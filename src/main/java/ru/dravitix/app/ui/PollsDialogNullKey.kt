package ru.dravitix.app.ui

// Default item key selector: items have no key.
object PollsDialogNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so items carry no stable identity.
     */
    override fun invoke(item: Any?): Any? = null
}
