package ru.dravitix.app.net

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

// Куки, сохраняемые в SharedPreferences, чтобы переживать рестарт.
internal class PrefsCookieJar(ctx: Context) : CookieJar {
  private val prefs = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)
  private val mem = mutableMapOf<String, Cookie>()
  /**
   * Stored Set-Cookie strings are reparsed against the site's URL (BASE); unparseable entries are skipped.
   */
  init {
    prefs.all.values.forEach { v ->
      (v as? String)?.let { Cookie.parse(BASE.toHttpUrl(), it)?.let { c -> mem[c.name] = c } }
    }
  }
  @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    val e = prefs.edit()
    // Keyed by name alone: a same-named cookie from any host replaces the old one.
    for (c in cookies) { mem[c.name] = c; e.putString(c.name, c.toString()) }  // toString = Set-Cookie
    e.apply()
  }
  @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> =
    mem.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
}
