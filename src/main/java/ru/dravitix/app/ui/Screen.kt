/*
 * Models each screen as a sealed variant, with argument-free screens as data objects and the rest
 * as data classes holding their arguments, so equal variants with equal fields compare equal and a
 * when over Screen can be exhaustive.
 */
package ru.dravitix.app.ui

/** Экран = тип + аргументы. */
sealed class Screen {
    data class Song(val id: Int) : Screen()
    data class Clip(val id: Int) : Screen()
    data object Become : Screen()
    data object Authors : Screen()
    data class Author(val handle: String) : Screen()
    data class Album(val handle: String, val name: String) : Screen()
    /**
     * Every filter defaults to null, so Find() can be built with no arguments.
     */
    data class Find(val genre: String? = null, val sub: String? = null, val tag: String? = null, val bpm: Int? = null) : Screen()
    data class Similar(val id: Int, val title: String = "") : Screen()
    data object RiddleNew : Screen()
    data class Riddle(val id: Int) : Screen()
    data object Bell : Screen()
    data object Offline : Screen()
    data object Settings : Screen()
    data class Changes(val focus: String? = null) : Screen()
    data class EditText(val kind: String, val id: Int = 0) : Screen()
    data class BattleNew(val vs: Int? = null, val t: Int? = null, val my: Int? = null) : Screen()
    data class Battle(val id: Int) : Screen()
    data class Event(val id: Int) : Screen()
    /**
     * trackId is nullable but has no default, so every caller must pass it, possibly as null.
     */
    data class Order(val uid: Int, val name: String, val trackId: Int?) : Screen()
    data class Guide(val slug: String, val title: String = "") : Screen()
    data class AbTest(val id: Int) : Screen()
    data class EditLyrics(val id: Int) : Screen()
    data class MyTrack(val id: Int) : Screen()
    data object Feedback : Screen()
    data object Publish : Screen()
    data object Audience : Screen()
}
