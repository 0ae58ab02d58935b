/*
 * Fills a dropdown with two actions, rename and delete. Each click sets the menu flag to false and
 * then sets its own flag to true, leaving the caller to react to rename or del. This composable
 * only writes these shared states and never reads them.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.PlaylistPageMenuContent(
    menu: MutableState<Boolean>,
    rename: MutableState<Boolean>,
    del: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Переименовать") },
        onClick = {
            menu.value = false
            rename.value = true
        },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
    )

    // Delete only raises del; no playlist is removed here.
    DropdownMenuItem(
        text = { Text("Удалить") },
        onClick = {
            menu.value = false
            del.value = true
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
    )
}
