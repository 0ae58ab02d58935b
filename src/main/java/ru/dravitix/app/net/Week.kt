/*
 * Holds a week's integer counters plus top and fresh Card lists as a plain data class.
 */
package ru.dravitix.app.net

data class Week(
    val heard: Int,
    val completed: Int,
    val likes: Int,
    val plays: Int,
    val listeners: Int,
    val newTracks: Int,
    val newAuthors: Int,
    val top: List<Card>,
    val fresh: List<Card>,
)
