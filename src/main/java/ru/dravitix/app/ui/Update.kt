/*
 * Shows the app-update dialogs: an offer built from the JSON in AppUpdate.offer, and a progress
 * dialog driven by SelfUpdate.step. UpdateHost checks the step first, so an active self-update
 * always hides the offer. Confirming the offer clears it, then either hands the JSON to
 * SelfUpdate.start (when it names an "apk") or opens a web page. UpdateProgress changes its
 * buttons and text for each UpStep case, and closing it sets the shared step back to null.
 */
package ru.dravitix.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The dialog buttons' colour: the accent, as in AllowAndContinueContent / PageButtonContent.
private val Coral = accent

/** Shows the self-update progress dialog, or the update offer dialog when there is one. */
@Composable
fun UpdateHost() {
    val ctx = LocalContext.current
    val step by SelfUpdate.step.collectAsState()
    // A local copy is needed because a delegated `by` property cannot be smart-cast to non-null.
    val s = step
    if (s != null) {
        // The return stops the offer dialog from showing as long as any self-update step is set.
        UpdateProgress(s); return
    }
    // Without an offer nothing is drawn; the offer is read as an org.json object through its opt*
    // getters.
    val info = AppUpdate.offer.collectAsState().value ?: return
    // A missing "notes" array gives an empty list, and blank entries are dropped.
    val notes = info.optJSONArray("notes")?.let { a ->
        (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
    } ?: emptyList()
    // A non-blank "apk" means the update downloads inside the app; otherwise the user is sent to a
    // page.
    val selfHosted = info.optString("apk").isNotBlank()
    AlertDialog(
        onDismissRequest = { AppUpdate.later(ctx, info) },
        confirmButton = {
            TextButton(onClick = {
                AppUpdate.offer.value = null
                if (selfHosted) {
                    // The offer is cleared before either path, so this dialog goes away and does
                    // not come back on the next recomposition.
                    SelfUpdate.start(ctx, info)
                } else runCatching {
                    // A blank "url" falls back to the fixed app page; runCatching swallows a
                    // failed launch, such as when no app can open the link.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(info.optString("url").ifBlank { "https://updates.example/app" })))
                }
            }) { Text("Обновить", color = Coral) }
        },
        dismissButton = {
            TextButton(onClick = { AppUpdate.later(ctx, info) }) { Text("Позже", color = Haze) }
        },
        title = { Text("Вышла версия ${info.optString("name")}", color = Paper) },
        text = {
            Column {
                // "size" is shown in whole megabytes through integer division: 15728640 / 1024 /
                // 1024 gives "15 МБ". A missing or zero size leaves the figure out.
                Text("У вас ${AppUpdate.myName(ctx)}. Новая ставится поверх — вход, плейлисты и офлайн-песни сохранятся." +
                    if (selfHosted) " Скачается прямо здесь${info.optLong("size").let { if (it>0) ", ${it/1024/1024} МБ" else "" }}." else "",
                    color = Haze, fontSize = 14.sp)
                if (notes.isNotEmpty()) {
                    Text("Что нового:", color = Paper, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                    // Only the first eight notes are shown.
                    notes.take(8).forEach {
                        Text("• $it", color = Haze, fontSize = 14.sp, modifier = Modifier.padding(top = 3.dp))
                    }
                }
            }
        },
        containerColor = Ink1
    )
}

/**
 * When permission is needed, the confirm button opens the install-sources setting on API 26+ if
 * the app may not yet install packages, and otherwise resumes the update.
 */
@Composable
private fun UpdateProgress(step: UpStep) {
    val ctx = LocalContext.current
    // Clearing the shared step makes UpdateHost show the offer check again.
    fun close() { SelfUpdate.step.value = null }
    // While Loading, tapping outside or pressing back does nothing, and no buttons are shown.
    AlertDialog(
        onDismissRequest = { if (step !is UpStep.Loading) close() },
        confirmButton = {
            when (step) {
                is UpStep.NeedPermission -> TextButton(onClick = {
                    if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls())
                        SelfUpdate.openPermission(ctx) else SelfUpdate.resume(ctx)
                }) { Text("Разрешить и продолжить", color = Coral) }
                is UpStep.Failed -> TextButton(onClick = {
                    close(); runCatching {
                        // The dialog is closed before the page opens, and a failed launch is
                        // ignored.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/app")))
                    }
                }) { Text("Страница приложения", color = Coral) }
                else -> {}
            }
        },
        dismissButton = {
            if (step !is UpStep.Loading)
                TextButton(onClick = { close() }) {
                    Text(if (step is UpStep.NeedPermission) "Позже" else "Закрыть", color = Haze)
                }
        },
        title = { Text(when (step) {
            is UpStep.Loading -> "Скачиваем обновление"
            is UpStep.Installing -> "Устанавливаем"
            is UpStep.NeedPermission -> "Разрешите обновление"
            is UpStep.Failed -> "Не получилось обновить"
        }, color = Paper) },
        text = {
            Column {
                when (step) {
                    is UpStep.Loading -> {
                        // pct runs from 0 to 100 and is scaled to a fraction, so 42 gives 0.42.
                        LinearProgressIndicator(
                            progress = { step.pct / 100f },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = Accent, trackColor = Ink2)
                        Text("${step.pct}%", color = Haze, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    is UpStep.Installing -> Text(
                        "Сейчас Android спросит «Обновить приложение?» — нажмите «Обновить». " +
                        "После установки DRAVITIX откроется заново.", color = Haze, fontSize = 14.sp)
                    is UpStep.NeedPermission -> Text(
                        "Android спрашивает это один раз: в открывшихся настройках включите " +
                        "«Разрешить установку из этого источника» для DRAVITIX, вернитесь и нажмите " +
                        "«Разрешить и продолжить» ещё раз.", color = Haze, fontSize = 14.sp)
                    is UpStep.Failed -> Text(step.why +
                        "\n\nМожно скачать новую версию со страницы приложения на сайте.",
                        color = Haze, fontSize = 14.sp)
                }
            }
        },
        containerColor = Ink1
    )
}
