/*
 * Shows the installed app version and a button that checks for updates, reporting the result in a
 * toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun ColumnScope.VersionRow(ctx: Context, scope: CoroutineScope) {
    Text("Версия ${AppUpdate.myName(ctx)}", color = Haze, fontSize = 14.sp)
    Pill("Проверить обновление", false) {
        // check returns a nullable Boolean: false gets the "latest version" toast, and null gets
        // the "no connection" toast.
        scope.launch { when (AppUpdate.check(ctx, true)) {
            false -> Toast.makeText(ctx, "У вас последняя версия", Toast.LENGTH_SHORT).show()
            null  -> Toast.makeText(ctx, "Не удалось проверить — нет связи", Toast.LENGTH_SHORT).show()
            // On true this branch shows nothing.
            true  -> {}
        } }
    }
}

/**
 * runCatching swallows a failed startActivity, for example when nothing can open the link, and
 * .let {} discards the Result so the function returns Unit.
 */
private fun ColumnScope.openStore(ctx: Context) = runCatching {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.rustore.ru/app/ru.dravitix.app")))
}.let {}
