/*
 * A function object whose invocation closes the rating sheet.
 */
package ru.dravitix.app.ui

internal object RateHostCloseAction : () -> Unit {
    override fun invoke() = rateHostClose()
}
