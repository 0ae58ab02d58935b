package ru.dravitix.app.ui

// Default used by items(): maps every item to null.
object EventItemsNoKey : (Any) -> Any? { override fun invoke(it: Any): Any? = null }
