package ru.dravitix.app.ui

/** Итог анализа трека. */
class Analysis(
    val bands: Int,            // число полос
    val fps: Double,           // кадров/сек
    val n: Int,                // число кадров
    val data: ByteArray,
    val wave: List<Float>,
)
