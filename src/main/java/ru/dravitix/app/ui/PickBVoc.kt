/*
 * Suspending shortcut that passes context, id and Uri to Author.uploadVocals with the fixed
 * argument "b".
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri

import ru.dravitix.app.net.Author

suspend fun pickBVoc(ctx: Context, id: Int, uri: Uri) = Author.uploadVocals(ctx, id, uri, "b")
