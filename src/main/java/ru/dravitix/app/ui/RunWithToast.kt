package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session

/** Выполняет действие; при успехе показывает [ok], увеличивает ревизию и обновляет сессию, при ошибке — её текст. */
suspend fun runWithToast(b: suspend () -> Unit, ok: String?, ctx: Context, rev: MutableState<Int>) {
    // A null ok skips only the toast. The revision is still bumped before the session refresh.
    runCatching { b() }.onSuccess { ok?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }; rev.value = rev.value + 1; Session.refresh() }
        .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
}

/** Действие настроек в фоне через [runWithToast]: при успехе тост [ok], новая ревизия и свежая сессия. */
fun runSettingsAction(scope: CoroutineScope, ctx: Context, rev: MutableState<Int>, ok: String?, block: suspend () -> Unit) =
    scope.launch { runWithToast(block, ok, ctx, rev) }

/** PUT настройки [body] на [path] тем же порядком. */
fun settingsPut(scope: CoroutineScope, ctx: Context, rev: MutableState<Int>, path: String, body: JSONObject, ok: String? = null) =
    runSettingsAction(scope, ctx, rev, ok) { putJson(path, body) }
