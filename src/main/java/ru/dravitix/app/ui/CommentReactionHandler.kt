/*
 * Builds a per-comment callback that takes a reaction value and runs reactToComment through act in
 * the given scope.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun commentReactionHandler(
    c: Cmt,
    comments: MutableState<List<Cmt>?>,
    scope: CoroutineScope,
    ctx: Context,
): (Int) -> Unit {
    return { v -> act(scope, ctx) { reactToComment(c, v, comments) } }
}
