/*
 * Opens the song screen by the object's "id", or 0 if absent.
 */
package ru.dravitix.app.ui

import org.json.JSONObject

internal class DvizhOpenSong(val tr: JSONObject) : () -> Unit {
    override fun invoke() {
            val tr = tr

            Nav.song(tr.optInt("id")) }
}
