/*
 * Suspending wrapper that hands context, id and the chosen Uri straight to Author.abStart.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri

import ru.dravitix.app.net.Author

suspend fun pickB(ctx: Context, id: Int, uri: Uri) = Author.abStart(ctx, id, uri)
