/*
 * Renders the comments section title with a count once the list is loaded.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.CommentsHeader(
    comments: MutableState<List<Cmt>?>,
) {
    // Three comments give "Комментарии · 3"; a null or empty list gives only "Комментарии".
    SectionHead("Комментарии${
        comments.value?.takeIf { it.isNotEmpty() }?.let { " · ${it.size}" }.orEmpty()
    }")
}
