/*
 * Draws the news header row of a lazy list with a fixed heading and a hide action that stores the
 * latest news value as hidden, both through Bell.update and Bell.put. Unlike the fans header,
 * hiding clears no list, and the action is rebuilt only when a different scope instance arrives.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BellNewsHeadItem(
    private val scope: CoroutineScope,
    private val newsLatest: MutableState<String>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows it
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd(); return
        }
        if (isTraceInProgress()) traceEventStart(
            1427381708,
            changed,
            -1,
            "ru.dravitix.app.ui.BellScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Bell.kt:321)"
        )
        composer.startReplaceGroup(-1633490746)
        val scopeChanged = composer.changedInstance(scope)
        var onHide = composer.rememberedValue()
        // The lambda is rebuilt when scope is a different instance or nothing is stored yet;
        // otherwise the same lambda object is reused across recompositions.
        if (scopeChanged || onHide === Composer.Empty) {
            val created: () -> Unit = {
                scope.launch {
                    // newsLatest is read inside the coroutine, so the saved value is the one
                    // current when it runs.
                    Bell.update { it.copy(newsHidden = newsLatest.value) }
                    Bell.put("news_hidden" to newsLatest.value)
                }
            }
            onHide = created
            composer.updateRememberedValue(onHide)
        }
        composer.endReplaceGroup()
        NfHead(
            "Посмотрите, что нового на портале",
            onHide as () -> Unit,
            composer,
            6
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
