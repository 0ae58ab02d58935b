/*
 * Click handler that calls dvizhSetShow with the opposite of the captured shown flag, so true
 * turns showing off and false turns it on.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DvizhToggleShow(
            val shown: Boolean,
            val scope: CoroutineScope,
            val ctx: android.content.Context,
            val data: androidx.compose.runtime.MutableState<JSONObject?>,
        ) : () -> Unit {
    override fun invoke() {
            val shown = shown
            val scope = scope
            val ctx = ctx
            val data = data

            dvizhSetShow(scope, ctx, data, !shown) }
}
