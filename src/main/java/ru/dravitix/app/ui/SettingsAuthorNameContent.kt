/*
 * Renders the author-name pills, where both the current-name pill and the edit pill set
 * dialogState to "authorName" so that whatever reads that state shows the dialog.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SettingsAuthorNameContent(
    private val authorName: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val dialogState: MutableState<String?>,
    private val revState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        if (authorName.isNotBlank()) Pill("● $authorName", on = true, onClick = { dialogState.value = "authorName" })

        Pill(if (authorName.isBlank()) "+ одно имя под всеми песнями" else "Изменить", on = false, onClick = { dialogState.value = "authorName" })
        // Shown only when a name is set, this pill sends an empty name to /api/me/author-name
        // through settingsPut with revState, and its success message says Suno profile names show
        // again.
        if (authorName.isNotBlank()) Pill("Вернуть имена из Suno", on = false, onClick = { settingsPut(scope, context, revState,"/api/me/author-name", JSONObject().put("name",""), "Под песнями снова имена профилей Suno") })
    }
}
