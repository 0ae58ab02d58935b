package ru.dravitix.app.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.State
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Calls cb once per shake: it needs enough smoothed change and several separate strong peaks, then
 * cooldown and calm before it rearms.
 */
class ShakeDetector internal constructor(private val cb: State<() -> Unit>) : SensorEventListener {
    val threshold = 26f        // сглаженное усилие — намеренная сила
    val peakForce = 10f        // чистый порыв
    val peaksNeed = 3          // минимум резких порывов
    val window = 1000L         // все порывы — в пределах
    val peakGap = 100L         // между порывами пауза (несколько пиков из одного встряхивания не считаем)
    val cooldown = 2500L       // отдых между срабатываниями
    val calm = 600L            // ровно столько нужно молчать, чтобы переармиться
    val wakeGuard = 1500L      // столько после shownAt срабатывания игнорируем
    val staleGap = 300L        // пауза в сэмплах → прежние данные устарели
    var armed = true
    var acc = 0f
    var lastMag: Float? = null
    var grav: FloatArray? = null
    val peaks = ArrayDeque<Long>()
    var last = 0L
    var calmSince = 0L
    var shownAt = 0L           // для wakeGuard
    var lastAt = 0L

    fun reset() {
        acc = 0f
        lastMag = null
        peaks.clear()
        grav = null
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}

    override fun onSensorChanged(e: SensorEvent) {
        val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
        val mag = hypot(hypot(x, y), z)
        val now = System.currentTimeMillis()
        // отделяем гравитацию фильтром
        val g = grav ?: floatArrayOf(x, y, z).also { grav = it }
        // Low-pass filter keeping 90% of the old value, so g=9.8 and x=19.8 give 10.8.
        g[0] = g[0] * 0.9f + x * 0.1f
        g[1] = g[1] * 0.9f + y * 0.1f
        g[2] = g[2] * 0.9f + z * 0.1f
        val ex = x - g[0]; val ey = y - g[1]; val ez = z - g[2]
        val force = hypot(hypot(ex, ey), ez)
        // если сэмплы вдруг пропали — прежние пики не в счёт
        if (now - lastAt > staleGap) {
            reset()
            if (!armed && now - lastAt >= calm && now - last >= cooldown) armed = true
        }
        lastAt = now
        // A steady change of d per sample settles near 5d, so passing threshold 26 needs changes
        // above about 5.2.
        lastMag?.let { acc = acc * 0.8f + abs(mag - it) }
        lastMag = mag
        if (force > peakForce && (peaks.isEmpty() || now - peaks.last() >= peakGap)) peaks.addLast(now)
        while (peaks.isNotEmpty() && now - peaks.first() > window) peaks.removeFirst()
        // следим, как долго было спокойно — пора ли переармиться
        if (acc < threshold / 3) { if (calmSince == 0L) calmSince = now } else calmSince = 0L
        if (!armed && now - last >= cooldown && calmSince != 0L && now - calmSince >= calm) armed = true
        // тряска = armed + счётчик усилия перещёлкнул + достаточно РЕЗКИХ порывов в окне
        if (armed && acc > threshold && peaks.size >= peaksNeed) {
            armed = false
            last = now
            calmSince = 0L
            reset()            // гасим хвост, чтобы он не полоснул в следующем окне
            // Within wakeGuard of shownAt a shake still disarms and starts cooldown, but cb is
            // skipped.
            if (now - shownAt > wakeGuard) cb.value()
        }
    }
}
