package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.auth.Session

/** Пункт «Выйти» в выпадающем меню главного экрана: закрывает меню и завершает сессию. */
@Composable
fun ColumnScope.MeloHomeMenuItem(scope: CoroutineScope, context: Context, menu: MutableState<Boolean>) {
    // The menu is closed before act runs, so it stays hidden whatever logout does. The
    // lambda is passed on to act, not called here.
    DropdownMenuItem(text = { Text("Выйти") }, onClick = { menu.value = false; act(scope, context) { Session.logout() } })
}
