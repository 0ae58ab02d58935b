/*
 * Fetches the week, stores it and then calls Bell.weekSeen(); a failure skips both.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Week

internal suspend fun loadWeek(weekState: MutableState<Week?>) = runCatching { Library.week() }
        .onSuccess { weekState.value = it; Bell.weekSeen() }
