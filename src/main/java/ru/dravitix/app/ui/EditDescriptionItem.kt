/*
 * Description row: it reads "descr" from m.j, and a tap opens the EditText screen for that field
 * and track id.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.dravitix.app.net.MyTrack
import ru.dravitix.app.net.str

@Composable
internal fun LazyItemScope.EditDescriptionItem(m: MyTrack, id: Int) {
    val descr = str(m.j, "descr").takeIf { it.isNotBlank() }
    // A 120-character description gives "120 зн. · изменить"; a blank one counts as none.
    val sub = if (descr == null) "добавить описание" else "${descr.length} зн. · изменить"
    val onClick = remember(id) { { Nav.open(Screen.EditText("descr", id)); Unit } }
    Setting(Icons.Filled.Edit, "О песне", sub, onClick = onClick)
}
