/*
 * Draws the weekly summary row of a lazy list; clicking it marks the week seen in a coroutine,
 * clears Nav and sets currentTab to 4. The click lambda is remembered and rebuilt only when the
 * scope instance changes or none is stored.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BellWeekItem(private val scope: CoroutineScope) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows it
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd(); return
        }
        if (isTraceInProgress()) traceEventStart(
            2117213198,
            changed,
            -1,
            "ru.dravitix.app.ui.BellScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Bell.kt:184)"
        )
        // This group must pair with the endReplaceGroup below on every path that reaches it.
        composer.startReplaceGroup(5004770)
        val scopeChanged = composer.changedInstance(scope)
        var onClick = composer.rememberedValue()
        if (scopeChanged || onClick === Composer.Empty) {
            // weekSeen runs on the scope, while Nav.clear and the tab switch happen at once
            // without waiting for it.
            val created: () -> Unit = {
                scope.launch { Bell.weekSeen() }
                Nav.clear(); currentTab.value = 4
            }
            onClick = created
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        NfRow(
            "Вышла сводка недели",
            "В кабинете",
            1,
            onClick as () -> Unit,
            composer,
            438
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
