package ru.dravitix.app.net

/**
 * The default at is taken at each construction; copy() keeps the existing value.
 */
data class RadioNow(
  val track: Track, val offset: Double, val seq: Long,
  val next: List<RadioNext>, val listeners: Int,
  val battle: Int? = null, val at: Long = System.currentTimeMillis(),   // at — когда снимок создан (локальное время)
)
