/*
 * Click callback that passes the captured Person to onPerson when it is invoked.
 */
package ru.dravitix.app.ui

internal class ChatHeaderPersonClick(
    private val onPerson: (ru.dravitix.app.chat.Person) -> Unit,
    private val p: ru.dravitix.app.chat.Person,
) : () -> Unit {
    override fun invoke() { onPerson(p) }
}
