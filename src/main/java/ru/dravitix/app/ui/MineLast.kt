package ru.dravitix.app.ui

// Значения, равные своему, уходят в конец.
private class MineLast(private val mine: Double) : Comparator<Number> {
    /**
     * false sorts before true, so values equal to mine go last. Equality is exact on Double.
     */
    override fun compare(a: Number, b: Number): Int =
        (a.toDouble() == mine).compareTo(b.toDouble() == mine)
}
