package ru.dravitix.app.net

/** Упоминание пользователя. */
data class Mention(val id: Int, val author: String, val avatar: String?, val body: String, val at: Double, val unread: Boolean)
