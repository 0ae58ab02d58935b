package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.dravitix.app.net.Api

// Загрузка статистики портала из /api/stats; ошибки игнорируются.
internal suspend fun loadPortal(portalState: MutableState<JSONObject?>) =
        runCatching { Api.call("/api/stats") }.onSuccess { portalState.value = it }
