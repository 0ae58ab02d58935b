/*
 * Click callback that hands the person's name to onMention when it is invoked.
 */
package ru.dravitix.app.ui

internal class ChatHeaderMentionClick(
    private val onMention: (String) -> Unit,
    private val p: ru.dravitix.app.chat.Person,
) : () -> Unit {
    override fun invoke() { onMention(p.name) }
}
