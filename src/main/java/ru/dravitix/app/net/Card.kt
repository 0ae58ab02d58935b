package ru.dravitix.app.net

/** Краткая карточка трека. */
data class Card(val id: Int, val title: String, val author: String, val cover: String?)
