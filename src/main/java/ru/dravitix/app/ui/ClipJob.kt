/*
 * Shows a notification for building a clip. startClipJob picks a new id and records the title,
 * updateClipJob reposts under that id with a percentage, and notifyClipDone replaces it with a
 * notification that opens the video when tapped. Later calls must pass the id returned by
 * startClipJob.
 */
package ru.dravitix.app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import ru.dravitix.app.R

// Уведомление о сборке клипа: прогресс, пока собирается, и «готово» с открытием видео.
private const val CLIP_CHANNEL = "clip"
/**
 * Ids start above 7000 and only grow. They live in memory only, as do the titles.
 */
private var clipJobs = 7_000
private val clipTitles = HashMap<Int, String>()

/**
 * The channel is created on each call, and recreating an existing channel id does not duplicate
 * it.
 */
private fun Context.clipNotifs(): NotificationManager {
    val nm = getSystemService(NotificationManager::class.java)!!
    nm.createNotificationChannel(NotificationChannel(CLIP_CHANNEL, "Клипы", NotificationManager.IMPORTANCE_LOW))
    return nm
}

/**
 * setOnlyAlertOnce keeps repeated progress posts from alerting again.
 */
private fun Context.clipJob(title: String) = NotificationCompat.Builder(this, CLIP_CHANNEL)
    .setSmallIcon(R.drawable.ic_stat_dravitix).setContentTitle(title).setOnlyAlertOnce(true)

/** Начать уведомление сборки; возвращает его id. */
fun Context.startClipJob(title: String): Int {
    val id = ++clipJobs
    clipTitles[id] = title
    clipNotifs().notify(id, clipJob(title).setContentText("Собираю клип…").setProgress(100, 0, false).build())
    return id
}

/** Прогресс сборки [p] 0..1. */
fun Context.updateClipJob(id: Int, p: Float) {
    // The percentage is truncated, so 0.456 shows 45%. An unknown id falls back to a generic
    // title.
    clipNotifs().notify(id, clipJob(clipTitles[id] ?: "Клип").setContentText("Собираю клип… ${(p * 100).toInt()}%")
        .setProgress(100, (p * 100).toInt(), false).build())
}

/** Клип готов: уведомление [id] сменяется на «готово», тап открывает видео. */
fun Context.notifyClipDone(uri: Uri, title: String, id: Int) {
    // Using the id as request code keeps each clip's PendingIntent distinct. The read grant lets
    // the opening app read the uri.
    val open = PendingIntent.getActivity(this, id,
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        PendingIntent.FLAG_IMMUTABLE)
    clipNotifs().notify(id, clipJob("Клип готов: $title").setContentText("В галерее, папка «Movies/TRACKCLIP»")
        .setContentIntent(open).setAutoCancel(true).build())
}
