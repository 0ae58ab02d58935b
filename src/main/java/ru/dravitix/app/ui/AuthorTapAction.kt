/*
 * Tap handler that opens the author screen for the JSON object's "handle" value.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.str

internal class AuthorTapAction(
    private val t: JSONObject?,
) : () -> Unit {
     override fun invoke() { Nav.author(str(t!!, "handle")) } 
}
