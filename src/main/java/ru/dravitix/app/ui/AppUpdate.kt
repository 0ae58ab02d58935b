package ru.dravitix.app.ui

import android.content.Context
import android.os.Build

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

import ru.dravitix.app.net.Api

/**
 * Проверка обновления приложения: опрашивает сервер не чаще EVERY_MS и помнит,
 * что пользователь отложил предложение для данного кода версии.
 */
object AppUpdate {
  private const val PREFS = "app_update"
  private const val LATER_MS = 12L * 3600 * 1000   // после «позже» — ещё 12ч тишины
  private const val EVERY_MS = 10L * 60 * 1000     // поллить не чаще раза в 10 мин

  /** Страница приложения в RuStore. */
  const val STORE_URL = "https://apps.rustore.ru/app/ru.dravitix.app"

  /** Предложение обновления (ответ сервера); null = показывать нечего. */
  val offer = MutableStateFlow<JSONObject?>(null)

  fun myCode(ctx: Context): Long =
    runCatching { val i = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      // longVersionCode exists from API 28; older releases only have int versionCode.
      if (android.os.Build.VERSION.SDK_INT >= 28) i.longVersionCode else @Suppress("DEPRECATION") i.versionCode.toLong()
    }.getOrDefault(0L)
  fun myName(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }.getOrDefault("")

  /**
   * Есть ли новая версия; null — проверка пропущена или не удалась.
   * force — проверить сразу и не учитывать отложенное предложение.
   */
  suspend fun check(ctx: Context, force: Boolean = false): Boolean? {
    val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // The "at" stamp is written only after a successful fetch, so failures retry on the next call.
    if (!force && now - p.getLong("at", 0) < EVERY_MS) return null
    val v = runCatching { Api.call("/api/app/version") as? JSONObject }.getOrNull() ?: return null
    p.edit().putLong("at", now).apply()
    // A missing "code" reads as 0 and is never newer.
    val code = v.optLong("code")

    SelfUpdate.cleanup(ctx)

    // myCode returns 0 on failure, so any positive code then counts as newer.
    val newer = code > myCode(ctx)
    // Пользователь уже отложил этот же код, и LATER_MS ещё не прошло.
    val silenced = !force && p.getLong("later_code", -1) == code && now - p.getLong("later_at", 0) < LATER_MS
    // Silence covers only the deferred code: with later_code 5, server code 6 is offered at once.
    if (newer && !silenced) offer.value = v
    // True even while silenced; only the offer is held back.
    return newer
  }

  /** «Позже» — запоминает код и время, скрывает предложение. */
  fun later(ctx: Context, v: JSONObject) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putLong("later_code", v.optLong("code")).putLong("later_at", System.currentTimeMillis()).apply()
    offer.value = null
  }
}
