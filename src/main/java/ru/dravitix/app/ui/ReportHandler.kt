/*
 * Marks a message for reporting by passing it and the held state to setReporting.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.Msg

internal class ReportHandler(
    private val reporting: MutableState<Msg?>,
) : (Msg) -> Unit {
    override fun invoke(it: Msg) = setReporting(reporting, it)
}
