/*
 * Pill button that opens the release dialog through shared state, setting the same values as
 * CatalogItem does for unlisted tracks.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PublishButton(releaseAfter: MutableState<Boolean>, dialog: MutableState<String?>) {
    // Открывает окно публикации с releaseAfter = false.
    val onClick = remember {
        { releaseAfter.value = false; dialog.value = "release"; Unit }
    }
    PillAction("Опубликовать в каталоге…", true, onClick = onClick)
}
