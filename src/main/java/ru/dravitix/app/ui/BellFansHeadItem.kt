/*
 * Draws the fans header row of a lazy list with a hide action that marks the latest fans value as
 * hidden and empties the shown list. The hide lambda is remembered for each scope instance, and it
 * reads fansLatest only when called, so it uses the value current at click time.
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
import org.json.JSONObject

private class BellFansHeadItem(
    private val head: String,
    private val scope: CoroutineScope,
    private val fansLatest: MutableState<String>,
    private val fans: MutableState<List<JSONObject>>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows it
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd(); return
        }
        if (isTraceInProgress()) traceEventStart(
            1772297453,
            changed,
            -1,
            "ru.dravitix.app.ui.BellScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Bell.kt:197)"
        )
        composer.startReplaceGroup(-1746271574)
        val scopeChanged = composer.changedInstance(scope)
        var onHide = composer.rememberedValue()
        if (scopeChanged || onHide === Composer.Empty) {
            // The list is cleared at once on the caller, without waiting for the launched update
            // and put to run.
            val created: () -> Unit = {
                scope.launch {
                    Bell.update { it.copy(fansHidden = fansLatest.value) }
                    Bell.put("fans_hidden" to fansLatest.value)
                }; fans.value = emptyList()
            }
            onHide = created
            composer.updateRememberedValue(onHide)
        }
        composer.endReplaceGroup()
        NfHead(
            head, onHide as () -> Unit, composer, 0
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
