/*
 * Turns the "logins" array of json into one removable pill per entry, with a missing array giving
 * none, then adds pills that set dialogState to "email" or "logoutAll".
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

class SettingsLoginsContent(
    private val json: JSONObject,
    private val scope: CoroutineScope,
    private val context: Context,
    private val revState: MutableState<Int>,
    private val dialogState: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // One pill per linked login method; tapping it unlinks that method
        for (l in json.optJSONArray("logins")?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } }.orEmpty()) {
            val key = str(l, "key"); val prov = str(l, "provider")
            val label = when(prov){"yandex"->"Яндекс";"email"->key.removePrefix("email:");else->str(l,"provider")}
            // Encoding the key stops characters such as ":" or "@" from breaking the query string.
            Pill("● $label  ×", on = false, onClick = { runSettingsAction(scope, context, revState, "Способ входа отвязан") { Api.call("/api/me/logins?key=" + Uri.encode(key), "DELETE") } })
        }
        Pill("+ ещё адрес", on = false, onClick = { dialogState.value = "email" })
        Pill("Выйти везде", false, true, onClick = { dialogState.value = "logoutAll" })
    }
}
