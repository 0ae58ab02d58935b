package ru.dravitix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
internal fun ReorderDownIcon(i: Int, order: MutableState<List<JSONObject>>) {
    // The last row (i == lastIndex) gets Ink2. An empty list has lastIndex -1, so every index
    // tints Ink2.
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Ниже",
        tint = if (i < order.value.lastIndex) Paper else Ink2)
}
