/*
 * Draws the header's person icon, which labels the online count and shows the showPeople state
 * through its colour.
 */
package ru.dravitix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatHeaderOnlineIcon(online: Int, showPeople: MutableState<Boolean>) {
                // Reading showPeople.value here makes the icon recompose when the flag changes:
                // true tints it paper, false tints it haze. For example, online = 3 gives the
                // description "На портале: 3".
                Icon(Icons.Filled.Person, contentDescription = "На портале: $online",
                    tint = if (showPeople.value) paper else haze)
}
