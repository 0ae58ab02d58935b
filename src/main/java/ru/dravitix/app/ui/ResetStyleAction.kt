/*
 * Suspend action that calls Author.resetStyle for id when invoked.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

class ResetStyleAction(private val id: Int) : suspend () -> Unit {
    override suspend operator fun invoke() {
        Author.resetStyle(id)
    }
}
