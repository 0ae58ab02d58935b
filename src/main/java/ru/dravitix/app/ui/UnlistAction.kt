/*
 * Suspend action that marks id unlisted by calling Author.setUnlisted with true.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

class UnlistAction(private val id: Int) : suspend () -> Unit {
    override suspend operator fun invoke() {
        Author.setUnlisted(id, true)
    }
}
