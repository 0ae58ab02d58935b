/*
 * Opens the author screen using the JSON object's "handle" value when invoked.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.str

internal class DvizhOpenAuthor(val tr: JSONObject) : () -> Unit {
    override fun invoke() {
            val tr = tr

            Nav.author(tr.str("handle")) }
}
