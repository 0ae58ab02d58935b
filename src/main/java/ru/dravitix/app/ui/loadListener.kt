/*
 * Fetches the listener and stores it in the state only on success; a failure leaves the state
 * unchanged.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Listener

internal suspend fun loadListener(listenerState: MutableState<Listener?>) =
        runCatching { Library.listener() }.onSuccess { listenerState.value = it }
