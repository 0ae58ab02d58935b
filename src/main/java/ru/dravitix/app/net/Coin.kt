package ru.dravitix.app.net

/** Состояние монеты: доступность, время до следующей попытки и счётчики. */
data class Coin(val available: Boolean, val secondsLeft: Int, val tails: Int, val pity: Int, val toPity: Int)
