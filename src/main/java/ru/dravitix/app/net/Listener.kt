package ru.dravitix.app.net

/** Профиль слушателя: счётчики, недавние и непрослушанные треки. */
data class Listener(
    val likes: Int, val playlists: Int, val listened: Int, val completed: Int,
    val recent: List<Card>,
    val unheard: Int = 0,
    val unheardItems: List<Card> = emptyList(),
)
