/*
 * Suspend action that calls Author.release for id with null as the time.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

class ReleaseAction(private val id: Int) : suspend () -> Unit {
    override suspend fun invoke() {
        Author.release(id, null)
    }
}
