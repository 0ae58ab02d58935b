/*
 * Holds a parsed QR code: its size in modules and the horizontal runs (x, centre y, width) that
 * QrHost paints.
 */
package ru.dravitix.app.ui

internal class QrMatrix(val size: Int, val runs: List<Triple<Float, Float, Float>>)
