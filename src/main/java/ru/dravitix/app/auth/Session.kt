/*
 * Signs the user in and out against the site's API and publishes the result as state flows. Every
 * request goes through call, which turns a failed response into LoginError. Each successful
 * sign-in is followed by refresh, which reloads the user from /api/auth/me and hands the same
 * response to Bell. me is null while signed out; known turns true after the first successful
 * refresh, and logout does not reset it.
 */
package ru.dravitix.app.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.ui.Bell

/**
 * Вход через API сайта:
 *  · Яндекс: токен шлём в /api/auth/yandex/token;
 *  · e-mail: /start просит сайт прислать код, затем код меняем на сессию.
 *
 * Запросы идут через Api.http. Держим только Me.
 */
object Session {

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me

    /** true, как только сервер ответил на /api/auth/me. */
    private val _known = MutableStateFlow(false)
    val known: StateFlow<Boolean> = _known

    /**
     * Runs on the IO dispatcher because execute blocks. A null body makes a GET. An empty or
     * unparsable body becomes an empty object, so the error text falls back to the status code.
     * Network exceptions pass through unchanged.
     */
    private suspend fun call(path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("https://app.example" + path).apply {
                if (body != null) post(body.toString().toRequestBody(JSON))
            }.build()
            Api.http.newCall(req).execute().use { r ->
                val data = runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                if (!r.isSuccessful) {
                    throw LoginError(data.optString("detail").ifBlank { "Сервер ответил ${r.code}" })
                }
                data
            }
        }

    /** Кто сейчас вошёл — из /api/auth/me. Тот же ответ отдаём и колоколу. */
    suspend fun refresh() {
        // Any failure leaves me and known untouched.
        val data = runCatching { call("/api/auth/me?with=review,wait,idea,rate,riddle,poll,cover", null) }.getOrNull() ?: return
        // The user object is used only when authenticated is true; otherwise me becomes null.
        _me.value = data.optJSONObject("user")?.takeIf { data.optBoolean("authenticated") }
            ?.let { Me(it.optInt("id"), it.str("name"), it.str("email"), it.str("avatar").abs(), it.optBoolean("admin")) }
        _known.value = true
        Bell.from(data)
    }

    /**
     * If the server rejects the token, LoginError is thrown and refresh is skipped.
     */
    suspend fun yandex(token: String) {
        call("/api/auth/yandex/token", JSONObject().put("token", token))
        refresh()
    }

    suspend fun emailStart(email: String) {
        call("/api/auth/email/start", JSONObject().put("email", email).put("app", true))
    }

    suspend fun exchange(code: String) {
        call("/api/auth/app/exchange", JSONObject().put("code", code))
        refresh()
    }

    suspend fun logout() {
        // A failed logout request is ignored, and local state is cleared anyway.
        runCatching { call("/api/auth/logout", JSONObject()) }
        _me.value = null
        Bell.from(null)
    }

    private val JSON = "application/json".toMediaType()
}
