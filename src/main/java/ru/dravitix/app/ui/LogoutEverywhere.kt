package ru.dravitix.app.ui

import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api

// Ошибка запроса не мешает локальному выходу из сессии.
internal suspend fun logoutEverywhere() {
    runCatching { Api.call("/api/auth/logout-all", "POST") }
    Session.logout()
    // Runs after Session.logout, so navigation resets once the session is gone.
    Nav.clear()
}
