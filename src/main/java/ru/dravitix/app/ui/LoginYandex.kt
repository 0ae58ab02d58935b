/*
 * Sends the token from a successful Yandex auth result to Session.yandex, with busy raised
 * meanwhile.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.auth.Session

suspend fun yandexLogin(busy: androidx.compose.runtime.MutableState<Boolean>, err: androidx.compose.runtime.MutableState<String?>, result: com.yandex.authsdk.YandexAuthResult) {
  busy.value = true
  err.value = null
  // Any non-Success result fails this cast, and err gets that exception's message.
  runCatching { Session.yandex((result as com.yandex.authsdk.YandexAuthResult.Success).token.value) }
    .onFailure { err.value = it.message }
  busy.value = false
}
