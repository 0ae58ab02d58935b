package ru.dravitix.app.auth

/** Текущий пользователь (как отдаёт /api/auth/me). */
data class Me(
    val id: Int,
    val name: String,
    val email: String,
    val avatar: String?,
    val admin: Boolean,
)
