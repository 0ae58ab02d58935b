/*
 * Renders a section heading as bold monospace accent text.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChangesLabelItem(private val label: String) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The top padding is larger than the bottom padding, so the label sits closer to the cards
        // below it.
        Text(label, modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 4.dp), color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
    }
}
