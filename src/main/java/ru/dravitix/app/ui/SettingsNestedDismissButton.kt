/*
 * Cancel button labelled Strings.cancel that closes the dialog by setting its state to null.
 */
package ru.dravitix.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SettingsNestedDismissButton(dialog: MutableState<String?>) {
    TextButton(onClick = { dialog.value = null }) { Text(Strings.cancel) }
}
