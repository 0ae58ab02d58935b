/*
 * Updates the app in place. start downloads the APK named in the version info into
 * cacheDir/update/update.apk and publishes its progress in step. It then streams the file into a
 * PackageInstaller session, whose result is broadcast to InstallReceiver. The info is stored in
 * pending before the permission check, so resume can restart the same offer once install rights
 * are granted. A failure during download or install ends in UpStep.Failed, and cleanup removes the
 * download folder only while step is null.
 */
package ru.dravitix.app.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs

/**
 * Обновление прямо в приложении: скачивает APK из ответа /api/app/version ("apk") в кэш и
 * отдаёт его установщику (PackageInstaller); итог установки приходит в InstallReceiver.
 */
object SelfUpdate {
    /** Шаг установки для UpdateHost; null — ничего не идёт. */
    val step = MutableStateFlow<UpStep?>(null)

    /**
     * SupervisorJob keeps the scope alive after a failed update, so a later start can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Предложение, отложенное до разрешения на установку. */
    private var pending: JSONObject? = null

    private fun dir(ctx: Context) = File(ctx.cacheDir, "update")

    fun start(ctx: Context, info: JSONObject) {
        val app = ctx.applicationContext
        pending = info
        // Android спрашивает разрешение на установку из этого источника один раз.
        if (!app.packageManager.canRequestPackageInstalls()) { step.value = UpStep.NeedPermission; return }
        step.value = UpStep.Loading(0)
        scope.launch {
            runCatching {
                // The size from the version info is only a fallback total for progress when the
                // response has no Content-Length.
                val apk = download(app, abs(info.optString("apk"))!!, info.optLong("size"))
                step.value = UpStep.Installing
                install(app, apk)
            }.onFailure { fail(it.message ?: "Не удалось скачать обновление") }
        }
    }

    fun fail(msg: String) { step.value = UpStep.Failed(msg) }

    /** Настройки «Установка из этого источника» для приложения. */
    fun openPermission(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Продолжить после разрешения. */
    fun resume(ctx: Context) { pending?.let { start(ctx, it) } ?: run { step.value = null } }

    /** Убирает скачанные раньше APK (после установки они не нужны). */
    fun cleanup(ctx: Context) { if (step.value == null) dir(ctx).deleteRecursively() }

    private suspend fun download(ctx: Context, url: String, size: Long): File = withContext(Dispatchers.IO) {
        // Every run writes to the same file name, so only one downloaded APK is kept.
        val f = File(dir(ctx).apply { mkdirs() }, "update.apk")
        Api.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("Сервер ответил ${r.code}")
            val body = r.body ?: throw IllegalStateException("Пустой ответ")
            // contentLength is -1 when unknown, and then the declared size is used. If neither is
            // positive, no progress is published.
            val total = body.contentLength().takeIf { it > 0 } ?: size
            body.byteStream().use { inp ->
                f.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // Example: 3 276 800 of 16 384 000 bytes gives 20. The value is clamped to
                        // 100 if the declared size was too small.
                        if (total > 0) step.value = UpStep.Loading((done * 100 / total).toInt().coerceIn(0, 100))
                    }
                }
            }
        }
        f
    }

    private suspend fun install(ctx: Context, apk: File) = withContext(Dispatchers.IO) {
        val pi = ctx.packageManager.packageInstaller
        // A full install for this package, with the APK's length as the declared size.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(ctx.packageName); setSize(apk.length()) }
        val id = pi.createSession(params)
        pi.openSession(id).use { s ->
            s.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // Установщик дописывает в intent статус, поэтому PendingIntent изменяемый.
            val done = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // commit returns without waiting for the install; the outcome arrives later through
            // the broadcast.
            s.commit(done.intentSender)
        }
    }
}
