package ru.dravitix.app.net

// Сохранённый трек: метаданные + URL + размер
data class Saved(val track: Track, val url: String, val bytes: Long)
