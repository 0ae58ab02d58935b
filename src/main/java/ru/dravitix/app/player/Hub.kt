package ru.dravitix.app.player

// Эфир — это радио либо МУД в режиме эфира.
fun Source.isAir(): Boolean = this == Source.Radio || this is Source.Mood && air
