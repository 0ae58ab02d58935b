/*
 * Ends the session through Session.logout; because it is suspend, it must be called from a
 * coroutine.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.auth.Session

suspend fun profileLogout() {
  Session.logout()
}
