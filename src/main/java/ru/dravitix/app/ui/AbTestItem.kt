/*
 * Builds one settings row for the track's A/B version test, with a subtitle driven by track.abOn
 * and an action that opens the AbTest screen for this item's id.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.runtime.Composable
import ru.dravitix.app.net.MyTrack

class AbTestItem(
    private val track: MyTrack,
    private val id: Int
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The subtitle reads "running · view score" when abOn is true, and otherwise offers to
        // compare with a second Suno version.
        Setting(
            Icons.Filled.CompareArrows,
            "A/B-тест версий",
            if (track.abOn) "идёт · смотреть счёт" else "сравнить со второй версией из Suno"
        ) { Nav.open(Screen.AbTest(id)) }
    }
}
