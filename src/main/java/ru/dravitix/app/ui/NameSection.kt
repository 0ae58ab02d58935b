/*
 * Lets the user choose whether their name or nickname is shown, and opens the nickname dialog. The
 * show_nick, name and nick fields of the JSON decide which pill is selected. Each choice sends the
 * current nick plus a showNick flag to /api/me/name through settingsPut.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.str

@Composable fun NameSection(names: org.json.JSONObject, scope: CoroutineScope, ctx: Context,
                            rev: MutableState<Int>, dialog: MutableState<String?>) {
    // The name pill is selected and prefixed with a dot when show_nick is false, and optBoolean
    // reads a missing key as false.
    Pill("${if (!names.optBoolean("show_nick")) "● " else ""}имя · ${str(names, "name")}",
        !names.optBoolean("show_nick")) {
        settingsPut(scope, ctx, rev, "/api/me/name", JSONObject().put("nick", str(names, "nick"))
            .put("showNick", false), "Видно имя")
    }
    // The nick pill appears only for a non-blank nick, so showNick=true can't be picked without
    // one.
    if (str(names, "nick").isNotBlank())
        Pill("${if (names.optBoolean("show_nick")) "● " else ""}ник · ${str(names, "nick")}",
            names.optBoolean("show_nick")) {
            settingsPut(scope, ctx, rev, "/api/me/name", JSONObject().put("nick", str(names, "nick"))
                .put("showNick", true), "Видно ник")
        }
    Pill(if (str(names, "nick").isBlank()) "Придумать ник" else "Изменить", false) {
        // The same "nick" dialog serves both creating and changing a nickname.
        dialog.value = "nick"
    }
}
