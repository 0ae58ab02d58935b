package ru.dravitix.app.chat

/** Found messages with the total count, the search terms and whether more remain. */
data class ChatFound(
    val items: List<Msg>,
    val total: Int,
    val terms: List<String>,
    val more: Boolean,
)
