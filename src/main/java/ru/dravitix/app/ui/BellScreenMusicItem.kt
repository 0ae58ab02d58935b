/*
 * Builds one lazy-list row announcing n new songs, with the noun form picked by plural.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Секция с новыми песнями. */
class BellScreenMusicItem(private val n: Int) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // n is shown only in the title, because the count argument is fixed at 0; tapping clears
        // Nav and sets currentTab to 1.
        NfRow("🎵 " + plural(n, "новая песня", "новые песни", "новых песен"), "С вашего прошлого захода · слушать в навигаторе", 0,
            onClick = { Nav.clear(); currentTab.value = 1 })
    }
}
