package ru.dravitix.app.ui

/**
 * Plain class, so equality is by reference, not by contents.
 */
private class QrMatrix(val size: Int, val runs: List<Triple<Float, Float, Float>>)
