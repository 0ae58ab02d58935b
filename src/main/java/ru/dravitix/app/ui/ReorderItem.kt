/*
 * Draws one row of a reorderable list of strings: a 1-based position number, the entry's label,
 * and up and down buttons. All rows share one list held in `listState` and one set of dependencies
 * from the enclosing class. Each button hands its row index and a step of -1 or +1 to
 * `reorderDialogMove` together with the scope, save callback and context, and the list is read
 * fresh by index on every recomposition.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds what every row needs: `label` turns a stored string into display text and `save` is the
 * suspend callback that `reorderDialogMove` receives along with the list state.
 */
class ReorderItem(
    private val label: (String) -> String,
    private val scope: CoroutineScope,
    private val save: suspend (List<String>) -> Unit,
    private val context: Context,
    private val listState: MutableState<List<String>>,
) {

    /**
     * Declared on `LazyItemScope`, so it is called from inside a lazy list item, with `index`
     * pointing into `listState.value`.
     */
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Each click lambda is remembered on scope, save, context and index, so it is rebuilt only
        // when one of these changes. The up button is off for index 0 and the down button is off
        // for the last index, so in a three-entry list row 0 cannot go up and row 2 cannot go
        // down.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows index plus one, so index 0 displays as 1.
            Text((index + 1).toString(), color = haze2, fontSize = 13.sp, modifier = Modifier.width(26.dp))
            // Indexing `listState.value` directly requires `index` to be within the list's current
            // bounds.
            Text(
                this@ReorderItem.label(listState.value[index]), modifier = Modifier.weight(1f),
                color = paper, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Move the entry one position up
            IconButton(
                onClick = remember(
                    scope,
                    save,
                    context,
                    index
                ) { { reorderDialogMove(scope, listState, save, context, index, -1) } },
                enabled = index > 0
            ) { ReorderUpIcon(index) }
            // Move the entry one position down
            IconButton(
                onClick = remember(
                    scope,
                    save,
                    context,
                    index
                ) { { reorderDialogMove(scope, listState, save, context, index, 1) } },
                enabled = index < listState.value.lastIndex
            ) { ReorderDownIcon(index, listState) }
        }
    }
}
