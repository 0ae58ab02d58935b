/*
 * Holds one read-only snapshot of chat state: messages, paging and loading flags, auth and
 * capability flags, audience counts, people, typing names and poll counts.
 */
package ru.dravitix.app.chat

/**
 * Every field has a default, so ChatState() gives a starting state where hasMore alone starts
 * true.
 */
data class ChatState(
    val messages: List<Msg> = emptyList(),
    val loaded: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = true,
    val loadingOlder: Boolean = false,
    val authed: Boolean = false,
    val imgOk: Boolean = false,
    val imgWhy: String = "",
    val pollOk: Boolean = false,
    val viewers: Int = 0,
    val listeners: Int = 0,
    val people: List<Person> = emptyList(),
    val typing: List<String> = emptyList(),
    val polls: PollCounts = PollCounts(),
)
