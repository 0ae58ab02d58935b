package ru.dravitix.app.net

/** Трек подборки по настроению. */
data class MoodItem(
    val id: Int,
    val title: String,
    val e: Double,
    val src: String,
    val author: String = "",
    val handle: String = "",
    val explicit: Boolean = false,
    val bpm: Double? = null,
    val mkey: String? = null,
)
