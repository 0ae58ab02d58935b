package ru.dravitix.app.ui

// Точка роя: координата по x, ряд и признак «своей» точки.
private data class SwarmDot(val x: Float, val row: Int, val own: Boolean)
