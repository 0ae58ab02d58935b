package ru.dravitix.app.ui

// Клик по треку: индекс в очереди считается из ряда r и колонки k (по два трека в ряду).
class PlayIndex(private val onPlay: (Int) -> Unit, private val r: Int, private val k: Int) : () -> Unit {
    /**
     * Row 3, column 1 gives index 7; k must be 0 or 1.
     */
    override fun invoke() { onPlay(r * 2 + k) }
}
