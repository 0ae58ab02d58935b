/*
 * Playlist data: id, name, track ids as a list, plus a separate okIds set.
 */
package ru.dravitix.app.net

data class Playlist(val id: Int, val name: String, val trackIds: List<Int>, val okIds: Set<Int>)
