/*
 * Function object that maps every Person to null, whatever its fields.
 */
package ru.dravitix.app.ui

private object ChatHeaderNullKey : (ru.dravitix.app.chat.Person) -> Any? {
        override fun invoke(p1: ru.dravitix.app.chat.Person): Any? = null
}
