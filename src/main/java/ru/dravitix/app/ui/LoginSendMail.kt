/*
 * Starts email sign-in for the current email value, with busy raised during the call; on success
 * sentTo keeps that address, and on failure err gets the exception message.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.auth.Session

suspend fun sendMailLogin(busy: androidx.compose.runtime.MutableState<Boolean>, err: androidx.compose.runtime.MutableState<String?>, email: androidx.compose.runtime.MutableState<String>, sentTo: androidx.compose.runtime.MutableState<String?>) {
  busy.value = true
  err.value = null
  runCatching { Session.emailStart(email.value) }
    .onSuccess { sentTo.value = email.value }
    .onFailure { err.value = it.message }
  busy.value = false
}
