package ru.dravitix.app.auth

/** Упавший вход: текст ошибки от сервера (detail) или код ответа. */
class LoginError(msg: String) : Exception(msg)
