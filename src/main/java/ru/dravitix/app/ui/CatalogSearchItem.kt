/*
 * Builds the catalog search field as a lazy list item bound to the shared query state q. Each
 * keystroke writes q, and the trailing clear icon reads and resets the same state. The keyboard's
 * search action only clears focus and does not write q. Text, container, cursor and border colors
 * all come from the app palette.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.rounded.Search

internal class CatalogSearchItem(
    private val focus: FocusManager,
    private val q: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on focus, so the action lambda is rebuilt only when a different FocusManager is
        // passed in.
        val onSearch = remember<KeyboardActionScope.() -> Unit>(focus) {
            { focus.clearFocus() }
        }
        // Only onSearch is set, so other IME actions get no handler here.
        val onKeyboard = KeyboardActions(onSearch = onSearch)
        // The end padding of 56 dp is wider than the 16 dp start, so the field stops short of the
        // right edge of the item.
        OutlinedTextField(
            value = q.value,
            onValueChange = { q.value = it },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 56.dp),
            placeholder = { catalogSearchPlaceholder() },
            leadingIcon = { catalogSearchLeadingIcon() },
            trailingIcon = { CatalogSearchClearIcon(q)() },
            shape = RoundedCornerShape(26.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = paper,
                unfocusedTextColor = paper,
                focusedContainerColor = ink1,
                unfocusedContainerColor = ink1,
                cursorColor = accent,
                focusedBorderColor = accent,
                unfocusedBorderColor = ink2,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = onKeyboard,
        )
    }
}

@Composable
private fun catalogSearchPlaceholder() = androidx.compose.material3.Text("Песня, автор, жанр, альбом", color = haze2)

@Composable
private fun catalogSearchLeadingIcon() =
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Rounded.Search, null, tint = haze2)
