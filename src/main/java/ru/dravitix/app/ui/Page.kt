/*
 * Sealed set of screens; Pl carries an integer id.
 */
package ru.dravitix.app.ui

sealed class Page {
    data object Home : Page()
    data class Pl(val id: Int) : Page()
    data object Likes : Page()
}
