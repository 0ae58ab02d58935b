/*
 * Loads mentions into the state on success; a failure is returned in the Result and keeps the old
 * list.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Mention

internal suspend fun loadMentions(mentionsState: MutableState<List<Mention>>) =
        runCatching { Library.mentions() }.onSuccess { mentionsState.value = it }
