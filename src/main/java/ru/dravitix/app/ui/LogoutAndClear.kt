/*
 * Logs out through Session first, then clears Nav, in one suspending call.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.auth.Session

suspend fun logoutAndClear() { Session.logout(); Nav.clear() }
