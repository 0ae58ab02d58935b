/*
 * Renders one track in a lazy list as a selectable row, reading from a shared mutable set of ids
 * whether the track is picked. The row's click handler and the checkbox callback are both built
 * from the same checked flag, track and shared state, so both inputs act on one selection. Tracks
 * are matched by id, not by position.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dravitix.app.net.MyTrack

// One row of the album track picker: tapping the row or its checkbox toggles the track in the picked set.
@Composable
internal fun LazyItemScope.CreateAlbumTrackItem(items: List<MyTrack>, index: Int, picked: MutableState<Set<Int>>) {
    // get throws IndexOutOfBoundsException for an index outside items, so the caller must pass an
    // index taken from this same list.
    val t = items.get(index)
    // picked.value is read during composition, so assigning a new set recomposes this row; with
    // picked {3, 7}, the row whose id is 7 shows as checked.
    val checked = picked.value.contains(t.t.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = CreateAlbumTogglePick(checked, t, picked)
            )
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Checkbox(
                checked = checked,
                onCheckedChange = CreateAlbumToggleSwitch(checked, t, picked),
                colors = CheckboxDefaults.colors(
                    checkedColor = Accent,
                    uncheckedColor = Haze2
                )
            )
            Text(
                text = t.t.title,
                color = Paper,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    )
}
