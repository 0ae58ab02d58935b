/*
 * Suspending wrapper that passes id and k unchanged to Author.abFinish, returning its result.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

suspend fun abFinish(id: Int, k: String) = Author.abFinish(id, k)
