/*
 * Comparator ordering tracks by createdAt in reverse by swapping the operands.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

// Новые сверху.
private class CreatedAtDescending : Comparator<Track> {
    override fun compare(a: Track, b: Track) = b.createdAt.compareTo(a.createdAt)
}
