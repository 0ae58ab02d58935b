/*
 * Confirms logout on all devices by closing the dialog, then starting logoutEverywhere in the
 * given scope.
 */
package ru.dravitix.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SettingsLogoutAllButton(scope: CoroutineScope, dialog: MutableState<String?>) {
    // The dialog closes at once, without waiting for the launched request to finish.
    TextButton(onClick = {
        dialog.value = null
        scope.launch { logoutEverywhere() }
    }) { Text("Выйти со всех устройств", color = Accent) }
}
