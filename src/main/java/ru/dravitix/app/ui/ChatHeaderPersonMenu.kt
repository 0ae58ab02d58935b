package ru.dravitix.app.ui

/**
 * The menu's mention action is ChatHeaderMentionClick, so it also passes only the name.
 */
internal class ChatHeaderPersonMenu(
    private val p: ru.dravitix.app.chat.Person,
    private val onPerson: (ru.dravitix.app.chat.Person) -> Unit,
    private val onMention: (String) -> Unit,
) : () -> Unit {
    // Falls back to opening the person when the zoom menu is not shown
    override fun invoke() { if (!Zoom.menu(p.id, p.avatar, p.name, p.handle, ChatHeaderMentionClick(onMention, p))) onPerson(p) }
}
