/*
 * Suspend action that calls Author.release for id with the given at, which may be null.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

class ReleaseAtAction(
    private val id: Int,
    private val at: Double?,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        Author.release(id, at)
    }
}
