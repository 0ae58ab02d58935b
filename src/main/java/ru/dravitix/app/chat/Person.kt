package ru.dravitix.app.chat

/** Участник чата. */
data class Person(val id: Int, val name: String, val avatar: String?, val online: Boolean, val handle: String? = null)
