package ru.dravitix.app.net

import org.json.JSONObject

/** Ошибка API с кодом; detail — необязательные JSON-детали. */
class ApiError(val code: Int, msg: String, val detail: JSONObject? = null) : Exception(msg)
