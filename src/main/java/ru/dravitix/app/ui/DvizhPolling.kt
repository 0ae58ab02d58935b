/*
 * Loops forever: once a minute it stores the dvizh JSON in the state and calls the library
 * catalog, and a failure keeps the previous value.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import org.json.JSONObject

import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library

internal suspend fun dvizhPolling(data: MutableState<JSONObject?>) {
    while (true) {
        runCatching { Api.call("/api/dvizh") }.onSuccess { data.value = it }
        runCatching { Library.catalog() }
        delay(60_000)
    }
}
